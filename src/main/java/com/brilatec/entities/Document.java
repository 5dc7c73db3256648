/*
 * Contract for a document: bibliographic fields, price, rating, cover, format and DRM flags, plus
 * untyped read and write by storage key through get and set. The nested Bookmark and Highlight
 * classes hold reading positions. Each keeps a modification time in seconds and a toSync flag,
 * which markAsDeleted, setNote, clearNote and setModifiedDate all set to true.
 */
package com.brilatec.entities;

import java.net.URL;
import java.util.Date;
import java.util.Map;

public interface Document {

	public enum Format {
		UNKNOWN, TEXT, HTML, RSS, ATOM, PDF, DOC, PPT, XLS, PNG, JPG, BBEB, RTF, FLASH, EPUB, DOCX, PPTX, XLSX;

		public String value() {
			return name();
		}

		/**
		 * Maps a string back to a constant by exact, case-sensitive enum name, so
		 * fromValue(value()) round-trips; an unknown name throws IllegalArgumentException and null
		 * throws NullPointerException.
		 */
		public static Format fromValue(String v) {
			return valueOf(v);
		}

	}

	/**
	 * A named position inside a document entry, ordered by progress and identified by name plus
	 * entry; context stays public and can be reassigned after construction.
	 */
	class Bookmark implements Comparable<Bookmark> {
		private boolean isDeleted = false;
		private long modifiedDate = 0L;
		private boolean toSync = false;
		public final String name;
		public final String entry;
		private String note;
		public final int progress;
		public String context;

		public Bookmark(String name, String entry, String note, String context, int progress) {
			this.name = name;
			this.entry = entry;
			this.note = note;
			this.progress = progress;
			this.context = context;
			// modification date is stored in seconds
			this.modifiedDate = new Date().getTime() / 1000L;
			this.toSync = true;
		}

		/**
		 * Restores a bookmark with the stored date, deletion flag and sync flag as given, without
		 * stamping the current time.
		 */
		public Bookmark(String name, String entry, String note, String context, int progress, long modifiedDate,
				boolean isDeleted, boolean toSync) {
			this.name = name;
			this.entry = entry;
			this.note = note;
			this.progress = progress;
			this.context = context;
			this.modifiedDate = modifiedDate;
			this.isDeleted = isDeleted;
			this.toSync = toSync;
		}

		public long getModifiedDate() {
			return modifiedDate;
		}

		/**
		 * Every date change also flags the bookmark for sync, so a restored toSync of false lasts
		 * only until the next modification.
		 */
		public void setModifiedDate(long modifiedDate) {
			this.modifiedDate = modifiedDate;
			setToSync(true);
		}

		public boolean isDeleted() {
			return isDeleted;
		}

		/**
		 * Deletion only flags the bookmark and keeps its name and entry, so equals and hashCode
		 * still match it.
		 */
		public void markAsDeleted() {
			isDeleted = true;
			setModifiedDate(new Date().getTime() / 1000L);
		}

		/**
		 * Replacing the note restamps the modification time in seconds and flags the bookmark for
		 * sync.
		 */
		public synchronized void setNote(String note) {
			this.note = note;
			setModifiedDate(new Date().getTime() / 1000L);
		}

		public synchronized String getNote() {
			return note;
		}

		public synchronized void clearNote() {
			note = null;
			setModifiedDate(new Date().getTime() / 1000L);
		}

		@Override
		public int compareTo(Bookmark other) {
			if (other.progress == progress) {
				return other.name != null && name != null ? name.compareTo(other.name) : 0;
			}
			return Integer.valueOf(progress).compareTo(Integer.valueOf(other.progress));
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Bookmark) {
				return name.equals(((Bookmark) o).name) && entry.equals(((Bookmark) o).entry);
			}
			return this == o;
		}

		@Override
		public int hashCode() {
			int result = name != null ? name.hashCode() : 0;
			return 31 * result + (entry != null ? entry.hashCode() : 0);
		}

		public void setToSync(boolean toSync) {
			this.toSync = toSync;
		}

		public boolean toSync() {
			return toSync;
		}
	}

	/**
	 * A bookmark that spans from startUrl to endUrl; it inherits equality, ordering and sync
	 * tracking from Bookmark unchanged.
	 */
	class Highlight extends Bookmark {
		public String startUrl;
		public String endUrl;

		public Highlight(String name, String entry, String startUrl, String endUrl, String note, String context,
				int progress) {
			super(name, entry, note, context, progress);
			this.startUrl = startUrl;
			this.endUrl = endUrl;
		}

		public Highlight(String name, String entry, String startUrl, String endUrl, String note, String context,
				int progress, long modifiedDate, boolean isDeleted, boolean toSync) {
			super(name, entry, note, context, progress, modifiedDate, isDeleted, toSync);
			this.startUrl = startUrl;
			this.endUrl = endUrl;
		}
	}

	public String getCatalogDocumentID();

	public void setCatalogDocumentID(String catalogDocumentID);

	public String getCatalogDocumentState();

	public void setCatalogDocumentState(String catalogDocumentState);

	public String getOwner();

	public void setOwner(String owner);

	public Format getFormat();

	public void setFormat(Format format);

	public String getAuthor();

	public void setAuthor(String author);

	public String getLanguage();

	public void setLanguage(String language);

	public String getPublisher();

	public void setPublisher(String publisher);

	public String getTitle();

	public void setTitle(String title);

	public Date getPublicationDate();

	public void setPublicationDate(Date publicationDate);

	public String getSubTitle();

	public void setSubTitle(String subTitle);

	public String getISBN();

	public void setISBN(String iSBN);

	public String getDescription();

	public void setDescription(String description);

	public int getRating();

	public double getPrice();

	public String getCurrency();

	public int getPersonalRating();

	public void rate(int rating);

	public boolean hasAlreadyVoted();

	public void setPrice(double price);

	public void setCurrency(String currency);

	public URL getCover();

	public void setCover(URL cover);

	public boolean hasCover();

	public long getSize();

	public void setSize(long size);

	public int getPages();

	public void setPages(int pages);

	public boolean isDRM();

	public void setDRM(boolean dRM);

	public boolean getAgeRestriction();

	public void setAgeRestriction(boolean ageRestriction);

	public Object get(String dbKey);

	public void set(String dbKey, Object value);

	public String getDocumentID();

	public void setDocumentId(String documentId);

	public Map<String, Object> getAdditionalData();

	public String getReadibleSize();

	public String getPriceAndCurrency();

	int getNumberOfRatings();
}
