package de.sellero.android.util.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilatec.connector.impl.TxtrConnector;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Helper class to retrieve connectivity information.
 */
public class ConnectivityHelper {

	private static ConnectivityHelper instance;

	/**
	 * Created lazily on the first call, then the same instance is returned every time.
	 */
	public static ConnectivityHelper getInstance() {
		if (instance == null) {
			instance = new ConnectivityHelper();
		}

		return instance;
	}

	private ConnectivityHelper() {
	}

	/**
	 * Determine whether we have a network connection.
	 * 
	 * @param context
	 *          The context to use
	 * @return true if online, false if offline
	 */
	public boolean isConnected(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// With no active network, getActiveNetworkInfo yields null, which is treated as offline.
		return ni == null ? false : ni.isConnected();
	}

	/**
	 * Checks if the server seems to be reachable within the given timeout,
	 * using {@link InetAddress#isReachable(int)}.
	 * 
	 * @param hostname - The host to connect to
	 * @param timeoutInMs
	 *            Timeout in milliseconds to wait for response.
	 * @return true if server is reachable in timeout limit
	 */
	public boolean isServerReachable(Context context, String hostname,
			int timeoutInMs) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}

		// A hostname made only of whitespace is rejected as well.
		if (hostname == null || "".equals(hostname.trim())) {
			throw new IllegalArgumentException("hostname was null or empty");
		}

		if (timeoutInMs < 0) {
			throw new IllegalArgumentException("timeoutInMs was negative");
		}

		boolean reachable = false;

		try {
			// Name resolution happens before the probe and is not bounded by timeoutInMs. Any
			// IOException from either step yields false.
			InetAddress address = InetAddress.getByName(hostname);
			reachable = address.isReachable(timeoutInMs);
		} catch (IOException e) {
		}

		return reachable;
	}

	/**
	 * Checks if the given <code>URL</code> is reachable.
	 * 
	 * @param url
	 *          the <code>URL</code> to be checked.
	 * @return true, if the <code>URL</code> is reachable. Otherwise false.
	 */
	public boolean isURLReachable(URL url) {

		// Stays 0 if opening the connection or reading the response fails or times out (with the
		// connector's timeouts), which sends that case to the false branch.
		int responseCode = 0;

		try {
			HttpURLConnection conection = (HttpURLConnection) url.openConnection();
			conection.setConnectTimeout(TxtrConnector.DEFAULT_CONNECT_TIMEOUT);
			conection.setReadTimeout(TxtrConnector.DEFAULT_READ_TIMEOUT);
			responseCode = conection.getResponseCode();
			conection.disconnect();
		} catch (IOException e) {
			Log.e(this, "URL " + url + " not reachable");
		}

		// Only 200 counts as reachable. Any other code, for example 204 or 404, is reported as not
		// reachable.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			Log.i(this, "URL " + url + " reachable");
			return true;
		} else {
			Log.e(this, "URL " + url + " not reachable");
			return false;
		}
	}

}
