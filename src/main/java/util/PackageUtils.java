/*
 * Looks up this app's own PackageInfo through the PackageManager using the context's package name,
 * and derives its version code. A failed lookup is logged and yields null.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.akquinet.android.androlog.Log;

public class PackageUtils {

	public static PackageInfo getPackageInfo(Context ctxt) {
		// Flags of 0 request the basic package info only.
		return getPackageInfo(ctxt, 0);
	}

	public static PackageInfo getPackageInfo(Context ctxt, int flags) {
		try {
			PackageInfo res = ctxt.getPackageManager().getPackageInfo(
					ctxt.getPackageName(), flags);
			return res;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(PackageUtils.class.getName(),
					"Cannot retrieve the package info from " + ctxt, e);
		}
		return null;
	}

	public static int getPackageVersion(Context ctxt) {
		PackageInfo pi = getPackageInfo(ctxt);
		// Returns -1 as the version code when the lookup failed.
		return pi != null ? pi.versionCode : -1;
	}
}
