package com.brilatec.android.util.ui;

import android.content.Context;

public class AndroidUtil {

	/**
	 * Converts a resource name into its id, e.g. ("string", "app_name") into R.string.app_name.
	 * Returns 0 when there is no such resource.
	 */
	public static int getIdentifierFromR(Context context, String resType, String name) {
		return context.getResources().getIdentifier(name, resType, context.getPackageName());
	}
}
