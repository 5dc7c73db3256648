package com.brilatec.android.readium.reader;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Package;

/**
 * Calls the reader page's JavaScript API (ReadiumSDK.reader) through javascript: URLs that the
 * JSLoader hands to the WebView.
 */
public class ReadiumJSApi {

	private static final String TAG = "ReadiumJSApi";

	public interface JSLoader {
		public void loadJS(String javascript);
	}

	private final JSLoader mJSLoader;

	public ReadiumJSApi(JSLoader jsLoader) {
		mJSLoader = jsLoader;
	}

	/** Opens the package with the given settings at the requested page. */
	public void openBook(Package pckg, ViewerSettings viewerSettings, OpenPageRequest openPageRequestData) {
		JSONObject openBookData = new JSONObject();
		try {
			openBookData.put("package", pckg.toJSON());
			openBookData.put("settings", viewerSettings.toJSON());
			openBookData.put("openPageRequest", openPageRequestData.toJSON());
		} catch (JSONException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		loadJS("ReadiumSDK.reader.openBook(" + openBookData + ");");
	}

	public void openPageLeft() {
		loadJS("ReadiumSDK.reader.openPageLeft();");
	}

	public void openPageRight() {
		loadJS("ReadiumSDK.reader.openPageRight();");
	}

	public void updateSettings(ViewerSettings viewerSettings) {
		try {
			loadJS("ReadiumSDK.reader.updateSettings(" + viewerSettings.toJSON() + ");");
		} catch (JSONException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	private void loadJS(String script) {
		mJSLoader.loadJS("javascript:(function(){" + script + "})()");
	}
}
