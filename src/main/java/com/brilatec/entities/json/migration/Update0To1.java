/*
 * Turns one version-0 document entry into the current document JSON. It fills a
 * DefaultLocalDocument from the old attributes, format, DRM, owner, cover, dates, bookmarks and
 * font fields. The result is then serialized back through DocumentFactory. parseAttributes runs
 * first, so the title and author fallbacks only apply when the attributes left those fields empty.
 */
package com.brilatec.entities.json.migration;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.brilatec.entities.json.DocumentFactory;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update0To1 {

	public static JSONObject update(JSONObject object) throws IOException,
			JSONException {

		DefaultLocalDocument doc = new DefaultLocalDocument();

		parseAttributes(doc, object.optJSONObject("attributes"));

		doc.setSize(object.optLong("versionSize"));

		doc.setDocumentId(object.optString("documentID"));

		/* Version size and size! */
		long size = object.optLong("versionSize", -1);

		// This second setSize replaces the one above with a -1 default, so a missing "versionSize"
		// ends up as -1 rather than 0.
		doc.setSize(size);
		doc.setDocumentId(object.optString("documentID"));

		/*
		 * If unknown and no format is set, we are assuming its a normal epub.
		 */

		if (object.has("format")) {
			// The name must match a Document.Format constant exactly. Any other name makes valueOf
			// throw IllegalArgumentException, which ends the whole migration in Migration's catch
			// block.
			doc.setFormat(Document.Format.valueOf(object
					.getJSONObject("format").getString("name")));
		} else {
			doc.setFormat(Document.Format.EPUB);
		}

		/* DRM */

		JSONObject formats = object.optJSONObject("formatInfo");

		if (formats != null) {

			// The document is marked DRM once any entry's conversionState name is
			// ERROR_DRM_LOCKED, and later entries are no longer checked. An entry without
			// "conversionState" throws JSONException.
			for (Iterator<?> iterator = formats.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				JSONObject format = formats.getJSONObject(key);

				/* Not set yet, set if is drm */
				if (!doc.isDRM()) {
					String conversionStateName = format.getJSONObject(
							"conversionState").getString("name");

					if (conversionStateName.equals("ERROR_DRM_LOCKED")) {
						doc.setDRM(true);
					}
				}

			}
		} else {

			// Without format info the DRM state can't be derived, so the entry is flagged and
			// isDRM keeps its default.
			doc.getAdditionalData().put(Migration.KEY_DRM_STATE_UNKNOWN, true);
		}

		/* Owner */

		doc.setOwner(object.optString("owner"));

		/* Cover */

		boolean hasCover = object.optBoolean("hasThumbnail");

		if (hasCover) {
			// The old data only records that a thumbnail existed, so a placeholder file URL marks
			// the cover as present.
			doc.setCover(new URL("file://unknown"));
		} else {
			doc.setCover(null);
		}

		/* Title */

		if (doc.getTitle() == null || doc.getTitle().length() == 0) {
			String dn = object.optString("displayName");

			if (dn != null) {

				dn = DefaultDocument.unescapeHTMLEntities(dn);

				doc.setTitle(dn);
			}
		}

		/* Author */

		if (doc.getAuthor() == null || doc.getAuthor().length() == 0) {
			if (doc.getOwner() != null) {
				doc.setAuthor(doc.getOwner());
			}
		}

		/* Other */

		long read = object.optLong("read");

		// Zero means the field was absent, because optLong returns 0 for missing keys, and then
		// the date is left unset.
		if (read != 0) {
			doc.setLastReadDate(read);
		}

		long cache = object.optLong("cache");

		if (cache != 0) {
			doc.setDownloadDate(cache);
		}

		/* Format now downloaded format and not available format. */
		JSONArray downloadedFormat = object.optJSONArray("downloadedFormats");

		// The first downloaded format takes precedence over the "format" value chosen above.
		if (downloadedFormat != null && downloadedFormat.length() > 0) {
			doc.setFormat(Document.Format.valueOf(downloadedFormat
					.getString(0)));
		}

		/* Bookmarks! */

		JSONArray bookmarks = object.optJSONArray("bookmark");

		if (bookmarks != null) {

			for (int i = 0; i < bookmarks.length(); i++) {
				// Each bookmark needs "name" and "key" or a JSONException is thrown; "progress"
				// defaults to 0.
				JSONObject entry = bookmarks.getJSONObject(i);

				String n = entry.getString("name");
				String k = entry.getString("key");
				int p = entry.optInt("progress");

				doc.addBookmark(n, k, p);

			}
		}

		/* Font size */
		String font = object.optString("font");

		if (font != null) {
			try {
				// Only a whole-number string becomes the font size. Empty or non-numeric values,
				// including the "" that optString gives for a missing key, are ignored.
				int size2 = Integer.parseInt(font);
				doc.setFontSize(size2);
			} catch (Exception e) {

				// Don't set.

			}
		}

		return DocumentFactory.getJSONFromLocalDocument(doc);
	}

	/**
	 * Copies the known version-0 attribute fields, keyed by V0DocumentAttributes IDs, onto the
	 * document. A null attributes object leaves all those fields untouched.
	 */
	private static void parseAttributes(LocalDocument doc,
			JSONObject attributes) {

		if (attributes != null) {

			/* Description */

			String desc = attributes
					.optString(V0DocumentAttributes.DESCRIPTION_ID, null);

			if (desc != null) {
				doc.setDescription(desc);
			} else {
				doc.setDescription("");
			}

			/* Pages */

			int pages = attributes.optInt(V0DocumentAttributes.PAGES_ID, -1);

			// The page count is -1 when the attribute is missing.
			doc.setPages(pages);

			/* Language */

			String lg = attributes
					.optString(V0DocumentAttributes.LANGUAGE_ID);

			doc.setLanguage(lg);

			/* Title */

			String title = attributes.optString(V0DocumentAttributes.TITLE_ID);

			doc.setTitle(title);

			/* Author */

			String author = attributes
					.optString(V0DocumentAttributes.AUTHOR_ID);

			doc.setAuthor(author);

			/* Publisher */

			String publisher = attributes
					.optString(V0DocumentAttributes.PUBLISHER_ID);

			doc.setPublisher(publisher);

			/* ISBN */

			String isbn = attributes.optString(V0DocumentAttributes.ISBND_ID);

			doc.setISBN(isbn);

			/* Set date only by year */
			DateFormat format = new SimpleDateFormat("yyyy");
			// The year is parsed as UTC, so "2009" becomes midnight on 1 January 2009 UTC. A
			// missing or non-numeric year makes parse fail and leaves the publication date null.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date date = null;

			try {
				date = format.parse(attributes
						.optString(V0DocumentAttributes.YEAR_ID));
			} catch (ParseException e) {

			}

			doc.setPublicationDate(date);

		}

	}

}
