package com.brilatec.android.readium.reader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages the reader page shows, as it reports them to onPaginationChanged:
 * {"openPages": [{"spineItemPageIndex": 0, "spineItemPageCount": 3, "idref": "ch1"}, ...]}.
 */
public class PaginationInfo {

	private final List<Page> mOpenPages = new ArrayList<Page>();

	public static PaginationInfo fromJson(String jsonString) throws JSONException {
		PaginationInfo paginationInfo = new PaginationInfo();
		JSONArray openPages = new JSONObject(jsonString).getJSONArray("openPages");
		for (int i = 0; i < openPages.length(); i++) {
			JSONObject page = openPages.getJSONObject(i);
			paginationInfo.mOpenPages.add(new Page(page.getInt("spineItemPageIndex"), page.getInt("spineItemPageCount"), page.getString("idref")));
		}
		return paginationInfo;
	}

	public List<Page> getOpenPages() {
		return mOpenPages;
	}
}
