/*
 * Reports true only for the extra-large screen size bucket; large, normal and small screens all
 * return false.
 */
package com.brilatec.android.utils;

import android.content.Context;
import android.content.res.Configuration;

public class LayoutUtils {
	public static boolean isLargeDisplay(Context context){
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return  screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
