/*
 * Extends the base document mapping with the fields of a local document: download and last-read
 * timestamps, mimetype, reading progress, preview flag, online id, and lists of bookmarks and
 * highlights. Reading runs the base mapping first and then reads these keys. It rebuilds each
 * bookmark and highlight from its object through jsonToMap, and sets loaned and due dates when the
 * target is a LoanedDocument. Writing calls the base toJSON, adds the same keys, and splits the
 * document's bookmark list into separate bookmark and highlight arrays. The constructor adds these
 * keys to predefined_keys so they stay out of additional data.
 */
package com.brilatec.entities.json;

import com.brilatec.entities.Document;
import com.brilatec.entities.Document.Bookmark;
import com.brilatec.entities.Document.Format;
import com.brilatec.entities.Document.Highlight;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities._3m.LoanedDocument;
import com.brilatec.entities._3m.LocalLoanedDocument;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDocumentJSONMapper extends DocumentJSONMapper {

    public static final String KEY_ONLINE_DOCUMENT_ID = "key_online_document_id";

    /**
     * Dates in this group are stored as long numbers. The writer produces loaned and due dates
     * with Date.getTime().
     */
    public static final String KEY_DOWNLOAD_DATE = "key_download_date";
    public static final String KEY_LASTREAD_DATE = "key_lastread_date";
    public static final String KEY_LOANED_DATE = "key_loaned_date";
    public static final String KEY_DUE_DATE = "key_due_date";
    public static final String KEY_MIMETYPE = "key_mimetype";
    public static final String KEY_DOWNLOADED_FORMAT = "key_downloaded_format";
    public static final String KEY_READINGPROGRESS = "key_readingprogress";

    /**
     * Keys inside each bookmark object. The highlight keys below use the same structure with two
     * extra URL keys, and their names differ from the bookmark keys, so the two kinds of entry
     * never share a key.
     */
    public static final String KEY_BOOKMARKS = "key_bookmarks";
    public static final String KEY_BOOKMARK_NAME = "key_bookmark_name";
    public static final String KEY_BOOKMARK_ENTRY = "key_bookmark_entry";
    public static final String KEY_BOOKMARK_NOTE = "key_bookmark_note";
    public static final String KEY_BOOKMARK_CONTEXT = "key_bookmark_context";
    public static final String KEY_BOOKMARK_PROGRESS = "key_bookmark_progress";
    public static final String KEY_BOOKMARK_MODIFIED = "key_bookmark_modified";
    public static final String KEY_BOOKMARK_IS_DELETED = "key_bookmark_deleted";
    public static final String KEY_BOOKMARK_TO_SYNC = "key_bookmark_sync";
    
    public static final String KEY_HIGHLIGHTS = "key_highlights";
    public static final String KEY_HIGHLIGHT_NAME = "key_highlight_name";
    public static final String KEY_HIGHLIGHT_ENTRY = "key_highlight_entry";
    public static final String KEY_HIGHLIGHT_NOTE = "key_highlight_note";
    public static final String KEY_HIGHLIGHT_CONTEXT = "key_highlight_context";
    public static final String KEY_HIGHLIGHT_START_URL = "key_highlight_start_url";
    public static final String KEY_HIGHLIGHT_END_URL = "key_highlight_end_url";
    public static final String KEY_HIGHLIGHT_PROGRESS = "key_highlight_progress";
    public static final String KEY_HIGHLIGHT_MODIFIED = "key_highlight_modified";
    public static final String KEY_HIGHLIGHT_IS_DELETED = "key_highlight_deleted";
    public static final String KEY_HIGHLIGHT_TO_SYNC = "key_highlight_sync";

    public static final String KEY_IS_PREVIEW = "key_isPreview";

    /**
     * Same string as the parent's KEY_FONT_SIZE, so it hides that constant. Adding it to
     * predefined_keys again leaves the set unchanged.
     */
    public static final String KEY_FONT_SIZE = "key_font_size";

    /**
     * Written only for loaned documents, holding the LocalLoanedDocument class name. The reader
     * chooses its branch from the target instance, not from this value.
     */
    public static final String KEY_CLASS_NAME = "className";

    /**
     * Runs after the parent constructor has filled in the base keys, so the set ends up holding
     * both groups.
     */
    public LocalDocumentJSONMapper() {

        predefined_keys.add(KEY_DOWNLOAD_DATE);
        predefined_keys.add(KEY_FONT_SIZE);
        predefined_keys.add(KEY_LASTREAD_DATE);
        predefined_keys.add(KEY_MIMETYPE);
        predefined_keys.add(KEY_BOOKMARKS);
        predefined_keys.add(KEY_HIGHLIGHTS);
        predefined_keys.add(KEY_DOWNLOADED_FORMAT);
        predefined_keys.add(KEY_READINGPROGRESS);
        predefined_keys.add(KEY_IS_PREVIEW);
        predefined_keys.add(KEY_ONLINE_DOCUMENT_ID);
    }

    @Override
    protected Document createDocumentFromPredefinedAttributes(Document doc,
            JSONObject jsonDocumentObject) throws IOException {
        // The base mapping runs first, so fields it has already set, such as format and font size,
        // can be overwritten below.
        LocalDocument ret = (LocalDocument) super
                .createDocumentFromPredefinedAttributes(doc, jsonDocumentObject);
        try {
            // getString throws when the key is missing, so a local document without a format fails
            // the whole read with IOException. Format.valueOf expects an enum constant name and
            // throws on any other text.
            String format = jsonDocumentObject.getString(KEY_FORMAT);

            if (format != null) {
                ret.setFormat(Format.valueOf(format));
            }
            // Missing download and last-read dates both default to 0 (optLong's default for the
            // second).
            ret.setDownloadDate(jsonDocumentObject.optLong(KEY_DOWNLOAD_DATE,
                    0));
            // Reads the font size again, with the same default of 2 the base step used.
            ret.setFontSize(jsonDocumentObject.optInt(KEY_FONT_SIZE, 2));
            ret.setLastReadDate(jsonDocumentObject.optLong(KEY_LASTREAD_DATE));
            ret.setMimetype(jsonDocumentObject.optString(KEY_MIMETYPE));
            ret.setReadingProgress(jsonDocumentObject.optInt(
                    KEY_READINGPROGRESS, 0));
            ret.setPreview(jsonDocumentObject.optBoolean(KEY_IS_PREVIEW, false));
            // A missing online id stays null rather than becoming a default string.
            ret.setOnlineDocumentId(jsonDocumentObject.optString(
                    KEY_ONLINE_DOCUMENT_ID, null));

            // get throws for a missing key, and the cast needs an array. So bookmarks are
            // required, while the highlights below are optional.
            JSONArray bookmarkArray = (JSONArray) jsonDocumentObject
                    .get(KEY_BOOKMARKS);
            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject jsonBookmark = bookmarkArray.getJSONObject(i);
                // Passing each entry through jsonToMap gives the plain Java values that the casts
                // below expect.
                Map<String, Object> mappedBookmark = jsonToMap(jsonBookmark
                        .toString());
                // Absent values fall back to progress -1, modified 0, and false for both deleted
                // and sync; name, entry, note and context may be null. Progress must be stored as
                // an integer, because any other number type fails the Integer cast. Modified is
                // parsed from its string form, so both int and long work: a stored 5 arrives as an
                // Integer and parses to 5L.
                Bookmark bookmark = new Bookmark(
                        (String) mappedBookmark.get(KEY_BOOKMARK_NAME),
                        (String) mappedBookmark.get(KEY_BOOKMARK_ENTRY),
                        (String) mappedBookmark.get(KEY_BOOKMARK_NOTE),
                        (String) mappedBookmark.get(KEY_BOOKMARK_CONTEXT),
                        mappedBookmark.get(KEY_BOOKMARK_PROGRESS) != null ? (Integer) mappedBookmark
                                .get(KEY_BOOKMARK_PROGRESS) : -1,
                        mappedBookmark.get(KEY_BOOKMARK_MODIFIED) != null ? Long.parseLong(mappedBookmark
                                .get(KEY_BOOKMARK_MODIFIED).toString()) : 0l, 
                        mappedBookmark.get(KEY_BOOKMARK_IS_DELETED) != null ? (Boolean) mappedBookmark
                                .get(KEY_BOOKMARK_IS_DELETED) : false, 
                        mappedBookmark.get(KEY_BOOKMARK_TO_SYNC) != null ? (Boolean) mappedBookmark
                                .get(KEY_BOOKMARK_TO_SYNC) : false);
                ret.addBookmark(bookmark);
            }
            
            // opt returns null for a missing key, so a document without this key simply has no
            // highlights.
            JSONArray highlightArray = (JSONArray) jsonDocumentObject
                    .opt(KEY_HIGHLIGHTS);
            if (highlightArray != null) {
                for (int i = 0; i < highlightArray.length(); i++) {
                    JSONObject jsonBookmark = highlightArray.getJSONObject(i);
                    Map<String, Object> mappedBookmark = jsonToMap(jsonBookmark
                            .toString());
                    // The constructor arguments run in a different order from the keys: start and
                    // end URLs come before note and context. The same fallbacks as for bookmarks
                    // apply.
                    Highlight highlight = new Highlight(
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_NAME),
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_ENTRY),
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_START_URL),
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_END_URL),
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_NOTE),
                            (String) mappedBookmark.get(KEY_HIGHLIGHT_CONTEXT),
                            mappedBookmark.get(KEY_HIGHLIGHT_PROGRESS) != null ? (Integer) mappedBookmark
                                    .get(KEY_HIGHLIGHT_PROGRESS) : -1,
                            mappedBookmark.get(KEY_HIGHLIGHT_MODIFIED) != null ? Long.parseLong(mappedBookmark
                                    .get(KEY_HIGHLIGHT_MODIFIED).toString()) : 0l, 
                            mappedBookmark.get(KEY_HIGHLIGHT_IS_DELETED) != null ? (Boolean) mappedBookmark
                                            .get(KEY_HIGHLIGHT_IS_DELETED) : false, 
                            mappedBookmark.get(KEY_HIGHLIGHT_TO_SYNC) != null ? (Boolean) mappedBookmark
                                            .get(KEY_HIGHLIGHT_TO_SYNC) : false);
                    ret.addHighlight(highlight);
                }
            }

            // Tests the target instance passed in, not the JSON's className, so loan dates are
            // read only when the caller supplies a LoanedDocument. Both dates default to 0.
            if (doc instanceof LoanedDocument) {
                ((LoanedDocument) ret).setLoanedDate(jsonDocumentObject
                        .optLong(KEY_LOANED_DATE, 0));
                ((LoanedDocument) ret).setDueDate(jsonDocumentObject.optLong(
                        KEY_DUE_DATE, 0));
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return ret;
    }

    @Override
    public JSONObject toJSON(Document document) throws IOException {
        // Rejects other documents before any conversion. The IllegalArgumentException is not
        // wrapped in IOException.
        if (!(document instanceof LocalDocument)) {
            throw new IllegalArgumentException("Local Document expected");
        }
        LocalDocument localDocument = (LocalDocument) document;
        // The base output already holds the typed fields and the additional data; the keys put
        // below overwrite any matching entries.
        JSONObject documentObject = super.toJSON(localDocument);
        try {
            documentObject.put(KEY_DOWNLOAD_DATE,
                    localDocument.getDownloadDate());
            documentObject.put(KEY_FONT_SIZE, localDocument.getFontSize());
            documentObject
                    .put(KEY_LASTREAD_DATE, localDocument.getLastReadDate());
            documentObject.put(KEY_MIMETYPE, localDocument.getMimeType());
            documentObject.put(KEY_READINGPROGRESS,
                    localDocument.getReadingProgress());
            documentObject.put(KEY_IS_PREVIEW, localDocument.isPreview());
            documentObject.put(KEY_ONLINE_DOCUMENT_ID,
                    localDocument.getOnlineDocumentId());
            // The catalog id was already written by the base toJSON; this writes the same getter's
            // value again.
            documentObject.put(DocumentJSONMapper.KEY_CATALOG_DOCUMENT_ID,
                    localDocument.getCatalogDocumentID());
            // getAllBookmarks holds both kinds. Highlight instances go into the highlights array
            // and everything else into the bookmarks array, which matches the two separate loops
            // the reader uses.
            List<Bookmark> allBookmarks = localDocument.getAllBookmarks();
            JSONArray jsonBookmarkArray = new JSONArray();
            JSONArray jsonHighlightArray = new JSONArray();
            for (Bookmark bookmark : allBookmarks) {
                JSONObject jsonBookmark = new JSONObject();
                
                if (bookmark instanceof Highlight) {
                    jsonBookmark.put(KEY_HIGHLIGHT_NAME, bookmark.name);
                    jsonBookmark.put(KEY_HIGHLIGHT_ENTRY, bookmark.entry);
                    jsonBookmark.put(KEY_HIGHLIGHT_START_URL, ((Highlight)bookmark).startUrl);
                    jsonBookmark.put(KEY_HIGHLIGHT_END_URL, ((Highlight)bookmark).endUrl);
                    jsonBookmark.put(KEY_HIGHLIGHT_NOTE, bookmark.getNote());
                    jsonBookmark.put(KEY_HIGHLIGHT_CONTEXT, bookmark.context);
                    jsonBookmark.put(KEY_HIGHLIGHT_PROGRESS, bookmark.progress);
                    jsonBookmark.put(KEY_HIGHLIGHT_MODIFIED, bookmark.getModifiedDate());
                    jsonBookmark.put(KEY_HIGHLIGHT_IS_DELETED, bookmark.isDeleted());
                    jsonBookmark.put(KEY_HIGHLIGHT_TO_SYNC, bookmark.toSync());
					jsonHighlightArray.put(jsonBookmark);
				} else {
					jsonBookmark.put(KEY_BOOKMARK_NAME, bookmark.name);
					jsonBookmark.put(KEY_BOOKMARK_ENTRY, bookmark.entry);
					jsonBookmark.put(KEY_BOOKMARK_NOTE, bookmark.getNote());
					jsonBookmark.put(KEY_BOOKMARK_CONTEXT, bookmark.context);
					jsonBookmark.put(KEY_BOOKMARK_PROGRESS, bookmark.progress);
					jsonBookmark.put(KEY_BOOKMARK_MODIFIED, bookmark.getModifiedDate());
					jsonBookmark.put(KEY_BOOKMARK_IS_DELETED, bookmark.isDeleted());
					jsonBookmark.put(KEY_BOOKMARK_TO_SYNC, bookmark.toSync());
					jsonBookmarkArray.put(jsonBookmark);
				}
			}
            // Both arrays are always written, even when empty, so the bookmarks key that the
            // reader requires is always present.
            documentObject.put(KEY_BOOKMARKS, jsonBookmarkArray);
            documentObject.put(KEY_HIGHLIGHTS, jsonHighlightArray);

            // Due and loaned dates must be non-null here. A null makes getTime throw, and the
            // catch below rethrows it as IOException.
            if (document instanceof LoanedDocument) {
                documentObject.put(KEY_CLASS_NAME,
                        LocalLoanedDocument.class.getName());
                documentObject.put(KEY_DUE_DATE,
                        ((LoanedDocument) document).getDueDate().getTime());
                documentObject.put(KEY_LOANED_DATE,
                        ((LoanedDocument) document).getLoanedDate().getTime());
            }

        } catch (Exception e) {
            // Prints the full trace before rethrowing, because the IOException keeps only the
            // message.
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return documentObject;
    }
}
