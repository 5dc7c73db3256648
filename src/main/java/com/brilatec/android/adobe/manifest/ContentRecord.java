/*
 * Mutable holder for one content item's descriptive metadata and local state, filled and read
 * through getters and setters with no checks or logic of its own; every field stays null until its
 * setter runs.
 */
package com.brilatec.android.adobe.manifest;

public class ContentRecord {

	private String identifier;

	private String title;

	private String creator;

	private String publisher;

	/**
	 * Boxed so an unset state reads as null; the int setters box their argument, so the Integer
	 * getters return null only before their first set.
	 */
	private Integer recordState;

	private String localPath;

	private String addDate;

	private Integer downloadState;

	private String thumbnailID;

	private TypedString extent;

	private Boolean isLoan;

	private Integer maxFontSize;

	private TypedString format;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Unboxes the Boolean field, so calling this before setLoan, or after setLoan(null), throws
	 * NullPointerException instead of returning false.
	 */
	public boolean isLoan() {
		return isLoan;
	}

	public void setLoan(Boolean isLoan) {
		this.isLoan = isLoan;
	}

	public TypedString getFormat() {
		return format;
	}

	public void setFormat(TypedString format) {
		this.format = format;
	}

	public Integer getRecordState() {
		return recordState;
	}

	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getAddDate() {
		return addDate;
	}

	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}

	public Integer getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getThumbnailID() {
		return thumbnailID;
	}

	public void setThumbnailID(String thumbnailID) {
		this.thumbnailID = thumbnailID;
	}

	public TypedString getExtent() {
		return extent;
	}

	public void setExtent(TypedString extent) {
		this.extent = extent;
	}

	public Integer getMaxFontSize() {
		return maxFontSize;
	}

	public void setMaxFontSize(int maxFontSize) {
		this.maxFontSize = maxFontSize;
	}

}
