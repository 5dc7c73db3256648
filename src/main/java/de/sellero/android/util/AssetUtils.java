package de.sellero.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Provides utility methods accessing the static content of a Android application.
 * 
 */
public class AssetUtils {

	/**
	 * Reads the content of a text asset. If a language-specific asset does not exist, the default
	 * asset is used instead.
	 * 
	 * @param context
	 *            the context
	 * @param assetPath
	 *            the path of the asset
	 * @return the content or <code>null</code> if the asset cannot be loaded
	 */
	public static String readTextAsset(Context context, String assetPath) {
		// The language-prefixed path is tried first. With language "de", "help.txt" is read from
		// "de/help.txt", then from "help.txt" if that fails.
		String language = Locale.getDefault().getLanguage();
		String result = getAsset(context, language + "/" + assetPath);
		if (result == null) { // use default asset
			result = getAsset(context, assetPath);
		}
		return result;
	}

	/**
	 * Reads the content of a bitmap asset. If a language-specific asset does not exist, the default
	 * asset is used instead.
	 * 
	 * @param context
	 *            the context
	 * @param assetPath
	 *            the path of the asset
	 * @return the content or <code>null</code> if the asset cannot be loaded
	 */
	public static Bitmap readBitmapAsset(Context context, String assetPath) {
		String language = Locale.getDefault().getLanguage();
		Bitmap result = readBitmapAssetImpl(context, language + "/" + assetPath);
		if (result == null) { // use default asset
			result = readBitmapAssetImpl(context, assetPath);
			if (result == null) { // use default asset
				result = readBitmapAssetImpl(context, assetPath);
			}
		}
		return result;
	}

	/**
	 * Checks if the asset exists and can be used.
	 * 
	 * @param context
	 *            the context
	 * @param assetPath
	 *            the asset (file or directory) path
	 * @return <code>true</code> if the file or directory can be used
	 */
	public static boolean assetExists(Context context, String assetPath) {
		InputStream stream = null;

		// The outer finally closes a stream opened by the first probe, even after the early return
		// true.
		try {
			// try to open the file
			try {
				stream = context.getAssets().open(assetPath);
				return true;
			} catch (IOException e) {
				// ignore..
			}

			// try to list the directory (if it is a directory the listing is
			// not empty)
			try {
				// Trailing slashes are stripped before listing: "docs//" becomes "docs".
				while (assetPath.length() > 0 && assetPath.endsWith("/")) { // remove trailing slash
					assetPath = assetPath.substring(0, assetPath.length() - 1);
				}
				String[] files = context.getAssets().list(assetPath);
				// An empty directory counts as missing, the same as a path that cannot be listed.
				return files.length > 0;
			} catch (IOException e) {
				// ignore..
			}
			return false;

		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Utility method for reading the contents of a UTF-8 encoded asset file.
	 * 
	 * @param context
	 *            the application context.
	 * @param path
	 *            the path of the file.
	 * @return the file content as string or <code>null</code>.
	 */
	public static String getAsset(Context context, String path) {
		return getAsset(context, path, "UTF-8");
	}

	/**
	 * Utility method for reading the contents of a file.
	 * 
	 * @param context
	 *            the application context.
	 * @param path
	 *            the path of the file.
	 * @param encoding
	 *            the file encoding
	 * @return the file content as string or <code>null</code>.
	 */
	public static String getAsset(Context context, String path, String encoding) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(context.getAssets().open(path), encoding));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// Every line ends in '\n', so line endings are normalised and a final newline is
				// always added: "a\r\nb" yields "a\nb\n".
				buffer.append(line).append('\n');
			}
			return buffer.toString();
		} catch (IOException e) {
			// An unsupported encoding also lands here, as UnsupportedEncodingException is an
			// IOException.
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private static Bitmap readBitmapAssetImpl(Context context, String assetPath) {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(assetPath);
			// decodeStream yields null for undecodable data, so callers fall back on bad images as
			// well as missing ones.
			return BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	public static void closeQuietly(Reader input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}
}
