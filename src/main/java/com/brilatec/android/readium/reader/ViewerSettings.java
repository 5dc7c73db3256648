package com.brilatec.android.readium.reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader page settings: synthetic two-page spread, font size in percent and column gap in pixels.
 */
public class ViewerSettings {

	private final boolean mIsSyntheticSpread;
	private final int mFontSize;
	private final int mColumnGap;

	public ViewerSettings(boolean isSyntheticSpread, int fontSize, int columnGap) {
		mIsSyntheticSpread = isSyntheticSpread;
		mFontSize = fontSize;
		mColumnGap = columnGap;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("isSyntheticSpread", mIsSyntheticSpread);
		json.put("fontSize", mFontSize);
		json.put("columnGap", mColumnGap);
		return json;
	}
}
