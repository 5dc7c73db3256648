package com.brilatec.android.readium.reader;

/**
 * An open page of the reader: its index and the page count within its spine item.
 */
public class Page {

	private final int mSpineItemPageIndex;
	private final int mSpineItemPageCount;
	private final String mIdref;

	public Page(int spineItemPageIndex, int spineItemPageCount, String idref) {
		mSpineItemPageIndex = spineItemPageIndex;
		mSpineItemPageCount = spineItemPageCount;
		mIdref = idref;
	}

	public int getSpineItemPageIndex() {
		return mSpineItemPageIndex;
	}

	public int getSpineItemPageCount() {
		return mSpineItemPageCount;
	}

	public String getIdref() {
		return mIdref;
	}
}
