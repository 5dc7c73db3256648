package com.brilatec.android.utils;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Writes preference changes in the background where the platform can (apply, API 9), else
 * synchronously (commit).
 */
public class SharedPreferencesCompat {

	public static void apply(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
