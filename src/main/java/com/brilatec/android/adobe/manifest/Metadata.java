package com.brilatec.android.adobe.manifest;

import java.util.List;

/**
 * Plain holder for the metadata of an Adobe digital editions manifest: its content records.
 */
public class Metadata {

	private List<ContentRecord> contentSet;

	public List<ContentRecord> getContentSet() {
		return contentSet;
	}

	public void setContentSet(List<ContentRecord> contentSet) {
		this.contentSet = contentSet;
	}

}
