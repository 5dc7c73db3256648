package com.brilatec.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.brilatec.android.LocalServiceImpl;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.services.DrmService;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files and stored values of the Adobe DRM activation of this device: the ADE folder on the
 * external storage, the app's own activation file and the device fingerprint.
 */
public class AdobeUtils {

	private static final String TAG = AdobeUtils.class.getSimpleName();

	private static final String ADE_ACTIVATION_FILENAME = "activation.xml";
	private static final String ADE_DEVICE_FILENAME = "device.xml";

	/**
	 * The ADE configuration folder, as LocalServiceImpl and AdobeDocumentsReader name it.
	 */
	public static File getADE() {
		return new File(Environment.getExternalStorageDirectory(), LocalServiceImpl.ADOBE_DIGITAL_EDITIONS);
	}

	public static File getADEActivationFile() {
		return new File(getADE(), ADE_ACTIVATION_FILENAME);
	}

	/**
	 * The app-private file holding the activation of the current Adobe ID, or null when no ID is
	 * stored.
	 */
	public static String getActivationFilename(Context context) {
		String adobeId = getAdobePreferences(context).getString(DrmService.DRM_ADOBE_ID, null);
		return adobeId == null ? null : "activation_" + adobeId + ".xml";
	}

	public static File getActivationFile(Context context) {
		return getDrmService(context).getActivationFile();
	}

	public static String getCurrentUserKey(Context context) {
		return getDrmService(context).getCurrentUserKey();
	}

	public static String getCurrentActivationData(Context context) {
		return getDrmService(context).getCurrentActivationData();
	}

	public static boolean isDeviceActivated(Context context) {
		return getCurrentActivationData(context) != null;
	}

	public static boolean isADEActivatedButNotInternally(Context context) {
		return getADEActivationFile().exists() && !isDeviceActivated(context);
	}

	public static String getFingerPrint(Context context) {
		return FingerPrintUtil.getFingerPrint(context, TxtrApplication.ADOBE_PREFERENCES, "drm_device_id");
	}

	/**
	 * The SHA-1 digest of the device string, one char per byte (20 chars).
	 */
	public static String encodeFingerPrint(String dev) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(dev.getBytes("UTF-8"));
			return new String(digest, "ISO-8859-1");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "SHA-1 is not available", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Encoding not available", e);
		}
		return null;
	}

	/**
	 * Writes the ADE device file with the library version and the fingerprint.
	 */
	public static void createDeviceFile(Context context, String base64FingerPrint, String libraryVersion) {
		String device = "<?xml version=\"1.0\"?>\n<deviceInfo>\n<version>" + libraryVersion
				+ "</version>\n<fingerprint>" + base64FingerPrint + "</fingerprint>\n</deviceInfo>\n";
		try {
			write(new File(getADE(), ADE_DEVICE_FILENAME), device);
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the ADE device file", e);
		}
	}

	/**
	 * Writes the app's activation to the ADE activation file when ADE has none.
	 */
	public static void manageActivationFile(Context context) {
		String activation = getCurrentActivationData(context);
		File adeActivation = getADEActivationFile();
		if (activation != null && !adeActivation.exists()) {
			try {
				write(adeActivation, activation);
			} catch (IOException e) {
				Log.e(TAG, "Cannot write the ADE activation file", e);
			}
		}
	}

	public static void assertAdobeActivationPresence(Context context) {
		manageActivationFile(context);
		if (!getADEActivationFile().exists()) {
			Log.e(TAG, "The ADE activation file is missing");
		}
	}

	/**
	 * Clears the stored activation, Adobe ID, password and user key; with removeADEActivation
	 * also the ADE activation file.
	 */
	public static void deActivateDevice(Context context, boolean removeADEActivation) {
		File activation = getActivationFile(context);
		if (activation != null && activation.exists()) {
			activation.delete();
		}
		SharedPreferences preferences = getAdobePreferences(context);
		String adobeId = preferences.getString(DrmService.DRM_ADOBE_ID, null);
		preferences.edit().remove(DrmService.DRM_ADOBE_ID).remove("drm_adobe_password").remove("KEY_" + adobeId).commit();
		if (removeADEActivation) {
			getADEActivationFile().delete();
		}
	}

	private static SharedPreferences getAdobePreferences(Context context) {
		return context.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static DrmService getDrmService(Context context) {
		return ((TxtrApplication) context.getApplicationContext()).getDrmService();
	}

	private static void write(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
