package com.brilatec.android.readium.reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reader page opens the book: a spine item, by its idref.
 */
public class OpenPageRequest {

	private final String mIdref;

	private OpenPageRequest(String idref) {
		mIdref = idref;
	}

	public static OpenPageRequest fromIdref(String idref) {
		return new OpenPageRequest(idref);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("idref", mIdref);
		return json;
	}

	@Override
	public String toString() {
		return "OpenPageRequest [idref=" + mIdref + "]";
	}
}
