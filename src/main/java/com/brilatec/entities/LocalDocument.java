/*
 * Extends Document with per-copy reading state: the downloaded format, bookmarks and highlights, a
 * preview flag, margin and font preferences, a transfer status stored as an int code, reading
 * progress, and download and last-read times.
 */
package com.brilatec.entities;

import java.util.List;

public interface LocalDocument extends Document {

	public enum BeagleStatus {
		/**
		 * Each constant carries a fixed int code, from -1 for UNKNOWN to 3 for TRANSFERRING, so
		 * the status can be stored as a number.
		 */
		UNKNOWN(-1), NOT_TRANSFERRED(0), TRANSFERRED(1), PARTIALLY_TRANSFERRED(2), TRANSFERRING(3);
		private final int value;

		private BeagleStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps a stored code back to a constant: 0 to 3 map directly, and any other value,
		 * including -1, yields UNKNOWN, so fromInt(getValue()) round-trips every constant.
		 */
		public static BeagleStatus fromInt(int value) {
			BeagleStatus beagleStatus;
			switch (value) {
			case 0:
				beagleStatus = NOT_TRANSFERRED;
				break;
			case 1:
				beagleStatus = TRANSFERRED;
				break;
			case 2:
				beagleStatus = PARTIALLY_TRANSFERRED;
				break;
			case 3:
				beagleStatus = TRANSFERRING;
				break;
			default:
				beagleStatus = UNKNOWN;
				break;
			}
			return beagleStatus;
		}
	}

	public Format getDownloadedFormat();

	public void setDownloadedFormat(Format downloadedFormat);

	/**
	 * Get a bookmark based on its name
	 * 
	 * @return the bookmark with the corresponding name or null if it doesn't
	 *         exist
	 */
	public Bookmark getBookmark(String name);

	public boolean hasBookmark();

	public boolean hasUserBookmark();

	public List<Bookmark> getAllBookmarks();

	/**
	 * The overloads add a bookmark either from its parts or as a ready Bookmark; removal works by
	 * name, by clearing only the note, or by progress position.
	 */
	public void addBookmark(String name, String context, int progress);

	public void addBookmark(String name, String context, String note, String content, int progress);

	public void addBookmark(Bookmark bookmark);

	public void deleteBookmark(String name);

	public void deleteBookmarkNote(String name);

	public void deleteBookmarkFromPage(int progress);

	public List<Highlight> getHighlights();

	public void addHighlight(Highlight highlight);

	public void deleteHighlight(Highlight highlight);

	public boolean isPreview();

	public void setPreview(boolean preview);

	public int getMarginIndex();

	public void setMarginIndex(final int idx);

	public int getFontSize();

	public void setFontSize(final int idx);

	public BeagleStatus getBeagleStatus();

	public void setBeagleStatus(BeagleStatus status);

	public int getBeagleFontPreference();

	public void setBeagleFontPreference(int fontIdx);

	public void setReadingProgress(int readingProgress);

	public int getReadingProgress();

	public String getOnlineDocumentId();

	public void setOnlineDocumentId(String onlineDocumentId);

	public void setRating(int userRating, int numberOfUserRatings);

	public String getMimeType();

	public void setMimetype(String mimeType);

	public long getDownloadDate();

	public void setDownloadDate(long downloadDate);

	public long getLastReadDate();

	public void setLastReadDate(long lastReadDate);

	public List<Bookmark> getOrderedBookmarks();

	/**
	 * A fixed bookmark name that can be passed to getBookmark and deleteBookmark, which look
	 * bookmarks up by name.
	 */
	public static final String LAST_POSITION_BOOKMARK_NAME = "last.position";
}
