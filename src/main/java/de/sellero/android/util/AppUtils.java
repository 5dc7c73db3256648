/*
 * Reads the version name and version code of the app's own package from the PackageManager, with a
 * separate lookup in each method.
 */
package de.sellero.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {
	
	public static String getVersionName(Context context) {
		String versionName = null;
	    try {
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	        versionName = pinfo.versionName;   
	    } catch (PackageManager.NameNotFoundException nnfe) {}
	    return versionName;
	}
	
	public static int getVersionCode(Context context) { // TODO: if possible -> use a central method for fetching those infos!
		// Returns -1 if the lookup throws NameNotFoundException, just as getVersionName returns
		// null in that case.
		int versionCode = -1;
	    try {
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	        versionCode = pinfo.versionCode;   
	    } catch (PackageManager.NameNotFoundException nnfe) {}
	    return versionCode;
	}
}
