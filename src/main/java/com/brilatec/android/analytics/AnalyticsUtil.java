package com.brilatec.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brilatec.android.base.AdobeUtils;

import java.lang.reflect.Field;

/**
 * 
 * Utility class for analytics related information.
 * 
 */
class AnalyticsUtil {
	
	private static final String TAG = AnalyticsUtil.class.getSimpleName();

	/**
	 * Returns the device fingerprint to be used as session ID.
	 */
	public static String getDeviceFingerprintForSessionID(Context context) {
		// The session ID is exactly the fingerprint from AdobeUtils, with no further change.
		String fingerPrint = AdobeUtils.getFingerPrint(context);
		return fingerPrint;
	}

	/**
	 * Returns the screen resolution in the format "widthxheight" e.g.
	 * "480x760".
	 */
	public static String getScreenResolution(Context context) {
		final WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		// Size of the default display in pixels, joined as for example "480x800".
		int width = display.getWidth();
		int height = display.getHeight();
		return width + "x" + height;
	}

	/**
	 * Returns all available info about the hardware as a string.
	 * 
	 */
	public static String getHardwareInfo() {
		// Example output: "BRAND{b};MANUFACTURER{m};MODEL{x};VERSION.SDK_INT{16};", with an
		// optional VERSION.FOR entry at the end.
		StringBuffer sb = new StringBuffer();
		String customerId = getCustomerId();
		sb.append("BRAND{" + android.os.Build.BRAND + "};");
		sb.append("MANUFACTURER{" + android.os.Build.MANUFACTURER + "};");
		sb.append("MODEL{" + android.os.Build.MODEL + "};");
		sb.append("VERSION.SDK_INT{" + android.os.Build.VERSION.SDK_INT + "};");
		if (customerId != null) {
			// The vendor id is added only if present and longer than one character.
			if (customerId.length() > 1) {
				sb.append("VERSION.FOR{" + customerId + "};");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the default user-agent string
	 */
	public static String gerUserAgentString(Context context) {
		// A WebView is built only to read the default user agent. It must be created on a thread
		// with a Looper, normally the main thread.
		WebView webView = new WebView(context);
		WebSettings ws = webView.getSettings();
		String ua_before = ws.getUserAgentString();
		return ua_before;
	}

	/**
	 * Returns the app version from the manifest.xml, or null in case it cannot
	 * be determined.
	 */
	public static String getAppVersionFromManifest(Context context) {
		String appVersion = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionName can itself be null if the manifest does not set it.
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error while determining app version from manifest: "
					+ e.getMessage());
		}
		return appVersion;
	}

	/**
	 * Gets the device vendor ID from android.os.Build$VERSION.FOR, or null if
	 * it is not available.
	 */
	public static String getCustomerId() {
		String customerId = null;

		try {
			// FOR is not a public Build field, so it is read by reflection. Any failure, including
			// a missing field or a non-String value, yields null.
			Class<?> c = Class.forName("android.os.Build$VERSION");
			Field custid = c.getDeclaredField("FOR");
			customerId = (String) custid.get(c);
		} catch (Exception e) {
			Log.d(TAG, "android.os.Build$VERSION.FOR is not there");
		}

		return customerId;
	}

}
