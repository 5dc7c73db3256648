/*
 * Builds a device fingerprint string. It takes the telephony device id, or the secure Android id
 * when that is null, appends the stored long salt, and encodes the result with AdobeUtils. A
 * missing id, or an encoded result that is not exactly 20 characters, yields an empty string
 * instead.
 */
package com.brilatec.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brilatec.android.TxtrApplication;

import de.akquinet.android.androlog.Log;

public class FingerPrintUtil {

	public static String getFingerPrint(Context ctxt, String adobePreferencesKey, String saltKey) {
		SharedPreferences appPreferences = ctxt.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE);
		// The salt defaults to 0 when none is stored, so the encoded input is then the id followed
		// by "0".
		long salt = appPreferences.getLong("drm_device_id", 0);
		TelephonyManager tm = (TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE);
		Log.i("Telephony manager ? " + tm);
		String devId = tm.getDeviceId();
		if (devId == null) {
			devId = Settings.Secure.getString(ctxt.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.i("Device id computed from Settings.Secure : " + devId);
		}
		String fp = null;
		if (devId != null) {
			Log.i(ctxt, "Device IME " + devId);
			Log.i(ctxt, "Salt " + salt);
			String dev = devId + salt;
			Log.i(ctxt, "Dev : " + dev);
			fp = AdobeUtils.encodeFingerPrint(dev);
			if (fp == null || fp.length() != 20) {
				Log.w(ctxt, "Encoded IME length error " + fp + " (" + (fp == null ? 0 : fp.length()) + ")");
				fp = null;
			}
			Log.i(ctxt, "Finger Print : " + fp);
		}
		if (fp == null) {
			Log.w(ctxt, "Use default device Id - Only used for emulator");
			// Callers always get a string, never null; the empty string marks the fallback case.
			fp = new String(new char[] {});
		}
		return fp;
	}

}
