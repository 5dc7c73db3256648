/*
 * Reports whether the device has a connected active network, and names that network's kind, by
 * asking the Android ConnectivityManager for its active NetworkInfo. One shared instance is
 * created on the first getInstance call and can be replaced through setInstance, so callers going
 * through getInstance then use the substitute. The protected constructor lets subclasses provide
 * one.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.akquinet.android.androlog.Log;

public class ConnectivityHelper {

	private static final String CONNECTION_TYPE_UNDETERMINED = "UNDETERMINED";
	private static final String CONNECTION_TYPE_NOT_CONNECTED = "NOT_CONNECTED";
	private static final String TAG = "txtr.connectivity";

	private static ConnectivityHelper instance;

	public static ConnectivityHelper getInstance() {
		if (instance == null) {
			instance = new ConnectivityHelper();
		}
		return instance;
	}

	public static void setInstance(ConnectivityHelper helper) {
		instance = helper;
	}

	protected ConnectivityHelper() {
	}

	public boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// A null NetworkInfo means there is no default network at all.
		if (netInfo == null) {
			Log.i(TAG, "No active network");
			return false;
		}

		// An active network can exist while still connecting or after dropping, so its state is
		// checked too.
		if (!netInfo.isConnected()) {
			Log.i(TAG, "Active network not connected");
			return false;
		}
		return true;
	}

	/**
	 * Returns "WIFI" for wifi, the subtype name for mobile networks,
	 * otherwise "NOT_CONNECTED" or "UNDETERMINED".
	 */
	public String getConnectivityTypeAsString(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();

		if (netInfo == null) {
			return CONNECTION_TYPE_NOT_CONNECTED;
		} else if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
			// The type name is upper-cased, so "wifi" would be returned as "WIFI".
			return netInfo.getTypeName().toUpperCase();
		} else if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
			// Mobile networks report the radio subtype name instead of "MOBILE".
			return netInfo.getSubtypeName();
		} else {
			return CONNECTION_TYPE_UNDETERMINED;
		}
	}
}
