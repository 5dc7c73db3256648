package com.brilatec.android.adobe.manifest;

/**
 * Plain holder for a manifest value with its xsi:type attribute.
 */
public class TypedString {

	private String type;

	private String content;

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
