/*
 * Holds the locally stored state of a document on top of the shared DefaultDocument fields:
 * reading settings, dates, progress, a preview flag and a list of bookmarks, in which highlights
 * are kept too. Constructors copy another document through the inherited setters. Bookmarks are
 * merged by name or entry and re-sorted on every accepted add, while the read methods return
 * either filtered copies or the live list. Changing the Beagle status notifies every registered
 * listener synchronously.
 */
package com.brilatec.entities.generic;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultLocalDocument extends DefaultDocument implements LocalDocument {
    
    
    public DefaultLocalDocument() {
    }

    /**
     * The cast picks the Document constructor rather than this one. The source's document id is
     * then stored a second time as the online document id, so both ids match right after copying.
     */
    public DefaultLocalDocument(OnlineDocument doc) {
        this((Document) doc);
        setOnlineDocumentId(doc.getDocumentID());
    }
    
    /**
     * Copies through the setters, so title, subtitle, author, description and owner are unescaped
     * again: a stored "&lt;" that came from "&amp;lt;" turns into "<". Price, currency, ratings,
     * catalog state and age restriction are not copied and keep their defaults.
     */
    public DefaultLocalDocument(Document doc) {
        setAuthor(doc.getAuthor());
        setCover(doc.getCover());
        setDescription(doc.getDescription());
        setDocumentId(doc.getDocumentID());
        setCatalogDocumentID(doc.getCatalogDocumentID());
        setDRM(doc.isDRM());
        setISBN(doc.getISBN());
        setLanguage(doc.getLanguage());
        setOwner(doc.getOwner());
        setPages(doc.getPages());
        setPublicationDate(doc.getPublicationDate());
        setPublisher(doc.getPublisher());
        setSize(doc.getSize());
        setTitle(doc.getTitle());
        setSubTitle(doc.getSubTitle());
        setFormat(doc.getFormat());

        // Entries go into this document's own map one by one, so later puts on either map don't
        // affect the other, though the values themselves are shared.
        for(String k : doc.getAdditionalData().keySet()) {
            set(k,doc.getAdditionalData().get(k));
        }
    }
    
    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private List<BeagleStatusListener> mBeagleStatusListeners = new ArrayList<BeagleStatusListener>();

    public interface BeagleStatusListener {
        public void onBeagleStatusChanged();
    }

    public void addBeagleStatusListener(BeagleStatusListener beagleStatusListener) {
        mBeagleStatusListeners.add(beagleStatusListener);
    }

    public void removeBeagleStatusListeners()  {
        mBeagleStatusListeners.clear();
    }

    /**
     * Most numeric settings and dates below start at -1 until set; reading progress starts at 0
     * and the status at UNKNOWN.
     */
    Format m_downloadedFormat;
    long m_downloadDate = -1;
    int m_fontsize = -1;
    int m_beagle_fontPreference = -1;
    int m_marginsize_beagle = -1;
    BeagleStatus m_beagle_status = BeagleStatus.UNKNOWN;
    long m_lastReadDate = -1;
    String m_mimetype;
    List<Bookmark> m_orderedBookmarks = new ArrayList<Bookmark>();
    int m_readingprogress = 0;
    boolean m_isPreview = false;
    String m_onlineDocumentId;
    int m_margin_index = -1;
    
    /**
     * @return the download date
     */
    @Override
    public long getDownloadDate() {
        return m_downloadDate;
    }

    /**
     * @return the specific font size for this document.
     */
    @Override
    public int getFontSize() {
        return m_fontsize;
    }

    /**
     * @return the font preference for this document if it is using Beagle
     */
    @Override
    public int getBeagleFontPreference() {
        return m_beagle_fontPreference;
    }

    /**
     * @return the margin size for this document if it is using Beagle
     */
    public int getMarginSizeBeagle() {
        return m_marginsize_beagle;
    }

    /**
     * @return the status
     */
    @Override
    public BeagleStatus getBeagleStatus() {
        return m_beagle_status;
    }

    /**
     * @return the margin index
     */
    @Override
    public int getMarginIndex() {
        return m_margin_index;
    }

    /**
     * @return the last read date
     */
    @Override
    public long getLastReadDate() {
        return m_lastReadDate;
    }

    /**
     * @return the document's mimetype
     */
    @Override
    public String getMimeType() {
        // An explicitly set mimetype wins. Otherwise it is derived from the format on each call
        // without being cached: EPUB gives application/epub+zip, and formats outside the six
        // listed give null. With no mimetype set, the format must not be null, since switching on
        // a null enum throws NullPointerException.
        if (m_mimetype == null) {
            String mimetype = null;
            switch (getFormat()) {
            case TEXT:
                mimetype = "text/plain";
                break;
            case HTML:
                mimetype = "text/html";
                break;
            case PNG:
                mimetype = "image/png";
                break;
            case JPG:
                mimetype = "image/jpeg";
                break;
            case PDF:
                mimetype = "application/pdf";
                break;
            case EPUB:
                mimetype = "application/epub+zip";
                break;
            default:
                mimetype = null;
                break;
            }
            return mimetype;
        } else {
            return m_mimetype;
        }
    }

    /**
     * @return an ordered list of the bookmarks not marked as deleted, or empty if none
     */
    @Override
    public List<Bookmark> getOrderedBookmarks() {
        // Returns a new list without deleted bookmarks, kept in the stored sorted order, so
        // changing the result leaves the document untouched.
        List<Bookmark> clone = new ArrayList<Bookmark>();
        for (int i = 0; i < m_orderedBookmarks.size(); i++) {
            if (!m_orderedBookmarks.get(i).isDeleted()) {
                clone.add(m_orderedBookmarks.get(i));
            }
        }
        return clone;
    }

    @Override
    public List<Bookmark> getAllBookmarks() {
        // Unlike getOrderedBookmarks, this returns the live list including deleted bookmarks.
        // Changes made through it bypass the replacement and sorting rules of addBookmark.
        return m_orderedBookmarks;
    }

    @Override
    public void addBookmark(String name, String key, int progress) {
        addBookmark(name, key, null, null, progress);
    }

    @Override
    public void addBookmark(String name, String key, String note, String context, int progress) {
        // Null or empty names or keys are dropped silently rather than rejected with an exception.
        if (name == null || key == null || name.length() == 0 || key.length() == 0) {
            return;
        }
        Bookmark bookmark = new Bookmark(name, key, note, context, progress);
        addBookmark(bookmark);
    }

    @Override
    public void addBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        // an existing bookmark is replaced only if it is not newer than the given one
        Bookmark bk2del = null;
        // Two bookmarks fill the same slot when both are named last.position, or when neither is
        // and their entries are equal. Bookmarks with a null name or entry are never matched.
        for (Bookmark bk : m_orderedBookmarks) {
            if (bk.name == null || bookmark.name == null || bk.entry == null
                    || bookmark.entry == null) {
                continue;
            }
            if ((bk.name.equals("last.position") && bookmark.name
                    .equals("last.position"))
                    || ((!bk.name.equals("last.position")
                            && !bookmark.name
                                    .equals("last.position") && bk.entry
                                .equals(bookmark.entry)))) {
                bk2del = bk;
                break;
            }
        }
        // Ties go to the new bookmark. With an existing entry "k" modified at 200, a new one
        // modified at 200 or later replaces it, while one modified at 100 is discarded and the
        // list is left unchanged and unsorted.
        if (bk2del == null || bk2del.getModifiedDate() <= bookmark.getModifiedDate()) {
            if(bk2del != null) {
                m_orderedBookmarks.remove(bk2del);
            }
            m_orderedBookmarks.add(bookmark);
        } else if(bk2del != null && bk2del.getModifiedDate() > bookmark.getModifiedDate()) {
            return;
        }
        // Sorting after each accepted add keeps the list in Bookmark's natural order, which the
        // filtered getters preserve.
        Collections.sort(m_orderedBookmarks);
    }

    /**
     * @return the format in which this document was downloaded
     */
    @Override
    public Format getDownloadedFormat() {
        return m_downloadedFormat;
    }

    /**
     * @param key
     *            the bookmark key
     */
    @Override
    public void deleteBookmark(String key) {
        if (key == null) {
            return;
        }
        List<Bookmark> matchingBookmarks = new ArrayList<Bookmark>();
        for (Bookmark bookmark : m_orderedBookmarks) {
            if (key.equals(bookmark.entry)) {
                matchingBookmarks.add(bookmark);
            }
        }
        // A single match is removed even if it is the last.position bookmark. With several
        // matches, only the first one not named last.position goes, so each call removes at most
        // one bookmark, and a key that matches nothing changes nothing.
        if (matchingBookmarks.size() == 1) {
            m_orderedBookmarks.remove(matchingBookmarks.get(0));
        } else {
            for (Bookmark bk : matchingBookmarks) {
                if (!bk.name.equals("last.position")) {
                    m_orderedBookmarks.remove(bk);
                    break;
                }
            }
        }
    }

    @Override
    public void deleteBookmarkNote(String key) {
        if (key == null) {
            return;
        }
        // The key is looked up by name or entry as in getBookmark, and only the note is cleared;
        // the bookmark stays in the list.
        Bookmark bk = getBookmark(key);
        if (bk != null) {
            bk.clearNote();
        }
    }

    @Override
    public void deleteBookmarkFromPage(int page) {
        for (Bookmark bookmark : m_orderedBookmarks) {
            // Only the first non-last.position bookmark whose progress equals the page is removed.
            // Breaking right after the removal also stops the for-each from continuing over the
            // modified list, which would throw ConcurrentModificationException.
            if (!bookmark.name.equals("last.position") && bookmark.progress == page) {
                m_orderedBookmarks.remove(bookmark);
                break;
            }
        }
    }

    /**
     * @return the reading progress
     */
    @Override
    public int getReadingProgress() {
        return m_readingprogress;
    }

    /**
     * @param key
     *            a bookmark name or bookmark key
     * @return a bookmark with the provided key or null if none
     */
    @Override
    public Bookmark getBookmark(String key) {
        for (Bookmark bookmark : m_orderedBookmarks) {
            // A name match can find last.position by its name, whereas an entry match skips
            // last.position. The first hit in sorted order wins.
            if (bookmark.name != null && bookmark.entry != null
                    && (bookmark.name.equals(key) || (!bookmark.name
                            .equals("last.position") && bookmark.entry
                                .equals(key)))) {
                return bookmark;
            }
        }
        return null;
    }

    /**
     * @param date
     *            the download date
     */
    @Override
    public void setDownloadDate(long date) {
        m_downloadDate = date;
    }

    /**
     * @param date
     *            the last read date
     */
    @Override
    public void setLastReadDate(long date) {
        m_lastReadDate = date;
    }

    /**
     * @param fontsize
     *            the starting font size
     */
    @Override
    public void setFontSize(int fontsize) {
        m_fontsize = fontsize;
    }

    /**
     * Set a specific font preference to the document in beagle.
     * @param fontPreference
     */
    @Override
    public void setBeagleFontPreference(int fontPreference) {
        m_beagle_fontPreference = fontPreference;
    }

    @Override
    public void setBeagleStatus(BeagleStatus status) {
        // The field is set before the listeners run so they read the new status, and they are
        // notified even when the status did not change.
        m_beagle_status = status;
        for(BeagleStatusListener beagleStatusListener : mBeagleStatusListeners) {
            beagleStatusListener.onBeagleStatusChanged();
        }
    }

    /**
     * @param index
     *            the margin index
     */
    @Override
    public void setMarginIndex(int index) {
        m_margin_index = index;
    }

    /**
     * @param format
     *            the downloaded format
     */
    @Override
    public void setDownloadedFormat(Format format) {
        m_downloadedFormat = format;
    }

    /**
     * @param mimetype
     *            the document's mimetype
     */
    @Override
    public void setMimetype(String mimetype) {
        m_mimetype = mimetype;
    }

    /**
     * @param progression
     *            the reading progress
     */
    @Override
    public void setReadingProgress(int progression) {
        m_readingprogress = progression;
    }

    /**
     * @return true if there is at least one bookmark
     */
    @Override
    public boolean hasBookmark() {
        return !m_orderedBookmarks.isEmpty();
    }

    @Override
    public boolean hasUserBookmark() {
        // Deleted bookmarks count as well. Only an empty list, or a list holding just the
        // last.position bookmark, gives false.
        if (m_orderedBookmarks.isEmpty()) {
            return false;
        } else if (m_orderedBookmarks.size() == 1
                && m_orderedBookmarks.get(0).name.equals("last.position")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setPreview(boolean preview) {
        m_isPreview = preview;
    }

    @Override
    public boolean isPreview() {
        return m_isPreview;
    }

    @Override
    public String getOnlineDocumentId() {
        return m_onlineDocumentId;
    }

    @Override
    public void setOnlineDocumentId(String documentId) {
        m_onlineDocumentId = documentId;
    }

    @Override
    public void addHighlight(Highlight highlight) {
        // Highlights share the bookmark list, so a highlight replaces a non-last.position bookmark
        // with the same entry under the same modified-date rule.
        addBookmark(highlight);
    }

    @Override
    public List<Highlight> getHighlights() {
        List<Highlight> clone = new ArrayList<Highlight>();
        for (int i = 0; i < m_orderedBookmarks.size(); i++) {
            Bookmark b = m_orderedBookmarks.get(i);
            if (b instanceof Highlight && !b.isDeleted()) {
                clone.add((Highlight) b);
            }
        }
        return clone;
    }

    @Override
    public void deleteHighlight(Highlight highlight) {
        // Removal goes by entry, not by the object, and follows deleteBookmark's matching rules.
        deleteBookmark(highlight.entry);
    }

    @Override
    public void setRating(int rating, int number) {
        // Overwrites the aggregate that the inherited rate() averages into: after setRating(80,
        // 4), rate(60) gives (4 × 80 + 60) / 5 = 76, with five ratings.
        m_rating = rating;
        m_numberOfRatings = number;
    }

}
