/*
 * Turns one server JSON record into an online document: the constructor reads mapped attributes,
 * categories, formats, version, DRM, ratings, license and the flat userProperties bookmark keys
 * into inherited and local fields. The connector is the shared state behind every step; it
 * supplies the attribute-name mapping, configuration, logger, server endpoint and user token.
 * Order matters in the constructor: findLicense runs after setDRM(doc) so a commercial license can
 * still turn DRM on, and the title fallback runs after the attributes are parsed. The URL getters
 * build delivery URLs from the endpoint and a token, asking for an anonymous token when no user
 * token exists.
 */
package com.brilatec.connector.impl;

import com.brilatec.entities.DocumentStatus;
import com.brilatec.entities.generic.DefaultDocument;
import com.brilatec.entities.generic.DefaultOnlineDocument;
import com.brilatec.entities.utils.DateUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxtrDocument extends DefaultOnlineDocument {

    /**
     * Gates every cover URL: while false, getIconURL and getCover return null.
     */
    private boolean m_hasThumbnail = false;
    /**
     * Set only by findLicense when a license key starts with "commercial"; never reset.
     */
    private boolean m_commercial = false;
    /**
     * True only when parseAttributes found a price other than the -1 sentinel.
     */
    private boolean m_hasAValidPrice = false;
    /**
     * True only when the record's version is a positive number.
     */
    private boolean m_hasAVersion = false;
    /**
     * Filled by parseBookmarks and sorted there; the getter hands out this same list.
     */
    private List<Bookmark> m_onlineBookmarks = new ArrayList<Bookmark>();
    /**
     * Stays UNKNOWN unless the attributes carry a status value.
     */
    private DocumentStatus m_status = DocumentStatus.UNKNOWN;

    /**
     * Source of the attribute mapping, configuration, logger, endpoint and tokens, so it must be
     * set before any parsing step runs.
     */
    private TxtrConnector m_connector;

    private static final String ADEPT_DRM = "ADEPT_DRM";
    /**
     * Any versionAccessType other than this exact text marks the document as DRM.
     */
    private static final String FREE = "FREE";


    /**
     * Bookmark and highlight properties use flat keys of the form prefix_position_field, such as
     * "bookmark_42_timestamp" or "highlight_7_note".
     */
    public static final String BOOKMARK_KEY = "bookmark";
    public static final String HIGHLIGHT_KEY = "highlight";
    public static final char BOOKMARK_SEPARATOR = '_';

    public static final String BOOKMARK_NAME_ID = "name";
    public static final String BOOKMARK_NOTE_ID = "note";
    public static final String BOOKMARK_CONTEXT_ID = "context";
    public static final String BOOKMARK_POSITION_ID = "position";
    public static final String BOOKMARK_TIMESTAMP_ID = "timestamp";
    public static final String BOOKMARK_PROGRESS_ID = "progress";

    /**
     * The last reading position has no position segment in its keys, such as
     * "lastPosition_progress", so a record holds at most one.
     */
    public static final String BOOKMARK_LAST_POSITION_KEY = "lastPosition";

    public static final String HIGHLIGHT_START_URL = "startURL";
    public static final String HIGHLIGHT_END_URL = "endURL";


    /**
     * Delegates with onlyDefaultFields false, so description, pages, language, ISBN and the raw
     * attribute copy are read as well.
     */
    public TxtrDocument(TxtrConnector connector, JSONObject doc) throws JSONException {
        this(connector, doc, false);
    }

    @SuppressWarnings("deprecation")
    public TxtrDocument(TxtrConnector connector, JSONObject doc, boolean onlyDefaultFields) throws JSONException {
        super();
        m_connector = connector;
        // Maps logical field names to the server's attribute keys; every attribute lookup tries
        // the mapped key first and the literal name second.
        Map<String, String> map = this.m_connector.getAttributesMapping();

        JSONObject jsAttrs = doc.optJSONObject("attributes");

        // A record without an "attributes" object leaves all attribute-based fields at their
        // defaults.
        this.parseAttributes(map, jsAttrs, onlyDefaultFields);
        this.parseCategories(doc.optJSONObject("contentCategories"));

        // True if there is a thumbnail
        this.m_hasThumbnail = doc.optBoolean("hasThumbnail");

        // A positive size from the attributes wins; versionSize is the fallback, and -1 is stored
        // when that is missing too.
        if (this.getSize() <= 0) {
            long size = doc.optLong("versionSize", -1);
            setSize(size);
        }
        // Document ID
        this.setDocumentId(doc.optString("documentID"));

        // Document format
        if (doc.has("format")) {
            String format = doc.getString("format");
            // When the text form of the value starts with '{', the value is read as an object and
            // its "name" field gives the format name.
            if (format.startsWith("{")) {
                // format given as a JSON object
                this.setFormat(Format.valueOf(doc.getJSONObject("format").getString("name")));
            }
            else {
                this.setFormat(Format.valueOf(format));
            }
        }

        // Fetch Available formats
        this.setAvailableFormats(doc);

        // Fetch Preview Available formats
        this.setPreviewFormats(doc);

        // Has Version
        this.setVersion(doc);

        // DRM
        this.setDRM(doc);

        // Ratings
        this.setRatings(doc);

        // Owner of the document
        this.setOwner(doc.optString("owner"));

        // A missing state is stored as the empty string.
        this.setCatalogDocumentState(doc.optString("catalogDocumentState", ""));

        // Must follow setDRM(doc): a commercial license plus the configuration flag can switch DRM
        // on after the record's own access type switched it off.
        this.findLicense(doc);

        // Runs after parseAttributes, so it only fills a title or author the attributes left
        // empty.
        this.manageMissingTitleAndAuthor(doc);

        //Bookmarks
        this.parseBookmarks(doc);
    }


    @SuppressWarnings("deprecation")
    private void parseBookmarks(JSONObject doc) throws JSONException {
        JSONObject jsUserProps = doc.optJSONObject("userProperties");
        if (jsUserProps != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> userPropIter = jsUserProps.keys();
            while (userPropIter.hasNext()) {
                String key = userPropIter.next();
                Bookmark bm = null;
                // Only the "_timestamp" key of each bookmark or highlight starts an entry, so the
                // name, note and other sibling keys are not processed twice.
                if ((key.startsWith(TxtrDocument.BOOKMARK_KEY + TxtrDocument.BOOKMARK_SEPARATOR) || key.startsWith(TxtrDocument.HIGHLIGHT_KEY
                        + TxtrDocument.BOOKMARK_SEPARATOR))
                        && key.endsWith(TxtrDocument.BOOKMARK_SEPARATOR + BOOKMARK_TIMESTAMP_ID)) {
                    boolean isHighlight = key.startsWith(TxtrDocument.HIGHLIGHT_KEY);
                    long timeStamp;
                    try {
                        // The timestamp must be stored as a string of digits; a non-numeric one is
                        // logged and only this entry is skipped.
                        timeStamp = Long.parseLong((String) jsUserProps.get(key));
                    }
                    catch (NumberFormatException nfe) {
                        m_connector.getLogger().error("Error while parsing bookmark. Timestamp is not numerical: " + jsUserProps.get(key));
                        continue;
                    }
                    boolean err = false;
                    String name = null;
                    String position = null;
                    String note = null;

                    String context = null;
                    int progress = 0;
                    String hlStart = null;
                    String hlEnd = null;
                    // Position is the text between the first and the last separator. For
                    // "bookmark_42_timestamp", firstSepPos is 9 and lastSepPos is 11, giving "42";
                    // because the last separator is used, a position may itself contain
                    // underscores.
                    int firstSepPos = key.indexOf(BOOKMARK_SEPARATOR) + 1;
                    int lastSepPos = key.lastIndexOf(BOOKMARK_SEPARATOR);
                    position = key.substring(firstSepPos, lastSepPos);
                    // A key such as "bookmark__timestamp" gives an empty position and the entry is
                    // rejected below.
                    if ((position == null) || position.length() < 1) {
                        err = true;
                    }
                    // Name, note, context and progress are optional and stay null or 0 when their
                    // keys are absent.
                    String idName = (isHighlight ? TxtrDocument.HIGHLIGHT_KEY : TxtrDocument.BOOKMARK_KEY) + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.BOOKMARK_NAME_ID;
                    if (jsUserProps.has(idName)) {
                        name = (String) jsUserProps.get(idName);
                    }

                    idName = (isHighlight ? TxtrDocument.HIGHLIGHT_KEY : TxtrDocument.BOOKMARK_KEY) + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.BOOKMARK_NOTE_ID;
                    if (jsUserProps.has(idName)) {
                        note = (String) jsUserProps.get(idName);
                    }

                    idName = (isHighlight ? TxtrDocument.HIGHLIGHT_KEY : TxtrDocument.BOOKMARK_KEY) + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.BOOKMARK_CONTEXT_ID;
                    if (jsUserProps.has(idName)) {
                        context = (String) jsUserProps.get(idName);
                    }

                    idName = (isHighlight ? TxtrDocument.HIGHLIGHT_KEY : TxtrDocument.BOOKMARK_KEY) + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.BOOKMARK_PROGRESS_ID;
                    if (jsUserProps.has(idName)) {
                        // A non-numeric progress is not caught here and leaves the constructor as
                        // a NumberFormatException.
                        progress = Integer.parseInt((String) jsUserProps.get(idName));
                    }

                    if (isHighlight) {
                        // Only highlights carry start and end URLs; plain bookmarks never read
                        // these keys.
                        idName = TxtrDocument.HIGHLIGHT_KEY + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.HIGHLIGHT_START_URL;
                        if (jsUserProps.has(idName)) {
                            hlStart = (String) jsUserProps.get(idName);
                        }

                        idName = TxtrDocument.HIGHLIGHT_KEY + TxtrDocument.BOOKMARK_SEPARATOR + position + TxtrDocument.BOOKMARK_SEPARATOR + TxtrDocument.HIGHLIGHT_END_URL;
                        if (jsUserProps.has(idName)) {
                            hlEnd = (String) jsUserProps.get(idName);
                        }
                    }
                    if (err == true) {
                        m_connector.getLogger().error("Invalid bookmark : " + key);
                    }
                    else {
                        if (!isHighlight) {
                            // Decodes "%23" before "%25" so that a stored "%2523" becomes "%23"
                            // and not "#". Highlight positions are left encoded.
                            position = position.replace("%23", "#").replace("%25", "%");
                            bm = new Bookmark(name, position, note, context, progress, timeStamp, false, false);
                        }
                        else {
                            bm = new Highlight(name, position, hlStart, hlEnd, note, context, progress, timeStamp, false, false);
                        }
                    }
                    if (bm != null) {
                        // Entries built from server data are flagged with setToSync(false) before
                        // joining the list.
                        bm.setToSync(false);
                        m_onlineBookmarks.add(bm);
                    }
                }
                else if (key.startsWith(TxtrDocument.BOOKMARK_LAST_POSITION_KEY + TxtrDocument.BOOKMARK_SEPARATOR) && key.endsWith(TxtrDocument.BOOKMARK_SEPARATOR + BOOKMARK_TIMESTAMP_ID)) {
                    // Unlike the bookmark branch, a non-numeric timestamp here is not caught and
                    // leaves the constructor as a NumberFormatException.
                    long timeStamp = Long.parseLong((String)jsUserProps.get(key));
                    boolean err = false;
                    String position = null;
                    String context = null;
                    int progress = 0;
                    // Position and progress are required for the last position; context is
                    // optional.
                    String idName = TxtrDocument.BOOKMARK_LAST_POSITION_KEY + TxtrDocument.BOOKMARK_SEPARATOR + BOOKMARK_POSITION_ID;
                    if (jsUserProps.has(idName)) {
                        position = (String)jsUserProps.get(idName);
                    }
                    else {
                        err = true;
                    }
                    idName = TxtrDocument.BOOKMARK_LAST_POSITION_KEY + TxtrDocument.BOOKMARK_SEPARATOR + BOOKMARK_CONTEXT_ID;
                    if (jsUserProps.has(idName)) {
                        context = (String)jsUserProps.get(idName);
                    }
                    idName = TxtrDocument.BOOKMARK_LAST_POSITION_KEY + TxtrDocument.BOOKMARK_SEPARATOR + BOOKMARK_PROGRESS_ID;
                    if (jsUserProps.has(idName)) {
                        progress = Integer.parseInt((String)jsUserProps.get(idName));
                    }
                    else {
                        err = true;
                    }
                    if (err == true) {
                        m_connector.getLogger().error("Invalid bookmark : " + key);
                    }
                    else {
                        // The last position is stored as an ordinary bookmark under the fixed name
                        // "last.position".
                        String name = "last.position";
                        position = position.replace("%23", "#").replace("%25", "%");
                        Bookmark bookmark = new Bookmark(name, position, null, context, progress, timeStamp, false, false);
                        bookmark.setToSync(false);
                        m_onlineBookmarks.add(bookmark);
                    }
                }
            }
            // Uses Bookmark's natural ordering; the list is sorted only when userProperties exist.
            Collections.sort(m_onlineBookmarks);
        }
    }

    /**
     * Find the license
     * 
     * @param doc the JSON document object
     */
    public void findLicense(JSONObject doc) {
        JSONArray licenses = doc.optJSONArray("licenses");
        if (licenses != null) {
            String licenseKey;

            for (int i = 0; i < licenses.length(); i++) {
                // optString returns "" for a missing key, so a license without a key fails the
                // prefix test.
                licenseKey = licenses.optJSONObject(i).optString("key");
                if (licenseKey != null && licenseKey.startsWith("commercial")) {
                    this.m_commercial = true;
                    Object asDrm = m_connector.getConfiguration().get("com.brilatec.commercial.drm");
                    if (asDrm != null) {
                        if (asDrm instanceof Boolean && (Boolean)asDrm) {
                            this.setDRM(true);
                        }
                        else if (asDrm instanceof String && Boolean.parseBoolean((String)asDrm)) {
                            this.setDRM(true);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void setVersion(JSONObject doc) {
        // A missing version falls back to -2, and zero or negative values leave m_hasAVersion
        // false.
        int version = doc.optInt("version", -2);
        if (version > 0) {
            this.m_hasAVersion = true;
        }
    }

    /**
     * A present versionAccessType decides DRM on its own: FREE means no DRM, anything else means
     * DRM. Without it, the drm attribute is checked only when the mapping holds more than one
     * entry; otherwise the DRM flag is left as it was.
     */
    private void setDRM(JSONObject doc) {
        String versionAccess = doc.optString("versionAccessType", null);
        if (versionAccess != null) {
            if (!versionAccess.equals(FREE)) {
                this.setDRM(true);
            }
            else {
                this.setDRM(false);
            }
        }
        else {
            if ((this.m_connector.getAttributesMapping() != null && this.m_connector.getAttributesMapping().size() > 1)) {
                String isDRMAttribute = this.m_connector.getAttributesMapping().get("drm");
                JSONObject attributes = doc.optJSONObject("attributes");

                // Either the mapped drm attribute or a literal "drm" attribute being true is
                // enough.
                if (attributes != null && (attributes.optBoolean(isDRMAttribute) || attributes.optBoolean("drm"))) {
                    this.setDRM(true);
                }
                else {
                    this.setDRM(false);
                }
            }
        }
    }

    private void manageMissingTitleAndAuthor(JSONObject doc) {
        // An empty title is replaced by the unescaped displayName, which is "" when that key is
        // missing too.
        if (this.getTitle() == null || this.getTitle().length() == 0) {
            String dn = doc.optString("displayName");

            if (dn != null) {
                dn = DefaultDocument.unescapeHTMLEntities(dn);
                this.setTitle(dn);
            }
        }
        if (this.getAuthor() == null || this.getAuthor().length() == 0) {
            // Guarantees a non-null author so callers can use it without a null check.
            this.setAuthor("");
        }
    }

    @SuppressWarnings("deprecation")
    private void setAvailableFormats(JSONObject doc) {
        JSONObject availableFormats = doc.optJSONObject("formatInfo");
        if (availableFormats != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> formatKeys = availableFormats.keys();
            while (formatKeys.hasNext()) {
                String formatKey = formatKeys.next();
                Format format = Format.valueOf(formatKey);
                this.m_availableFormats.add(format);
            }
        }
    }

    /**
     * Each entry must be an object with a "format" value; getJSONObject and getString throw
     * JSONException otherwise, which aborts the constructor.
     */
    private void setPreviewFormats(JSONObject doc) throws JSONException {
        JSONArray previewFormats = doc.optJSONArray("documentPreviews");
        if (previewFormats != null) {
            for (int j = 0; j < previewFormats.length(); j++) {
                JSONObject previewFormatsIJ = previewFormats.getJSONObject(j);
                String previewFormatIJ = previewFormatsIJ.getString("format");
                Format foundFormat;
                if (previewFormatIJ.startsWith("{")) {
                    // format given as a JSON object
                    foundFormat = Format.valueOf(previewFormatsIJ.getJSONObject("format").getString("name"));
                }
                else {
                    foundFormat = Format.valueOf(previewFormatIJ);
                }
                this.m_previewFormats.add(foundFormat);
            }
        }
    }

    /**
     * Missing vote data gives zero counts and ratings.
     */
    private void setRatings(JSONObject doc) throws JSONException {
        this.m_numberOfRatings = doc.optInt("numberOfVotes", 0);

        JSONObject cv = doc.optJSONObject("cumulativeVotes");
        if (cv != null) {
            this.m_rating = cv.optInt("rating", 0);
            // When both "rating" and "stars" are present, "stars" wins.
            if (cv.has("stars")) {
                this.m_rating = cv.optInt("stars", 0);
            }
        }

        cv = doc.optJSONObject("personalVotes");
        if (cv != null) {
            this.m_personnalRating = cv.optInt("rating", 0);
            if (cv.has("stars")) {
                this.m_personnalRating = cv.optInt("stars", 0);
            }
        }
    }

    /**
     * Every value must be an object; its "name" becomes a category. The "txtr" category is removed
     * after all are added, so it never stays in the list.
     */
    private void parseCategories(JSONObject jsonCategories) throws JSONException {
        if (jsonCategories != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = jsonCategories.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String category = jsonCategories.getJSONObject(key).optString("name");
                if (category != null) {
                    this.addCategory(category);
                }
            }
            this.m_categories.remove("txtr");
        }
    }

    @SuppressWarnings("deprecation")
    private void parseAttributes(Map<String, String> map, JSONObject attributes, boolean onlyDefaultFields) throws JSONException {
        if (attributes != null) {
            if (!onlyDefaultFields) {
                // Format description for search result : 'description' ou 'note' ou ''
                String sdesc = attributes.optString(map.get("description"), null);
                if (sdesc == null) {
                    sdesc = attributes.optString("description", null);
                }
                if (sdesc == null) {
                    sdesc = attributes.optString(map.get("note"), null);
                    if (sdesc == null) {
                        sdesc = attributes.optString("note", null);
                    }
                    if (sdesc == null) {
                        sdesc = "";
                    }
                }
                this.setDescription(sdesc);

                // Page count
                int pages = attributes.optInt(map.get("number_of_pages"), -1);
                if (pages == -1) {
                    // The literal fallback defaults to 0, so a record with no page count stores 0,
                    // not -1.
                    pages = attributes.optInt("number_of_pages");
                }
                this.setPages(pages);

                // Document language
                String lg = attributes.optString(map.get("language"), null);
                if (lg == null) {
                    lg = attributes.optString("language");
                }
                this.setLanguage(lg);

                // Document ISBN number
                String isbn = attributes.optString(map.get("isbn"), null);
                if (isbn == null) {
                    isbn = attributes.optString("isbn");
                }
                this.setISBN(isbn);

                @SuppressWarnings("unchecked")
                Iterator<String> keysIterator = attributes.keys();
                String key;
                // Copies every attribute, mapped or not, into the document's generic store under
                // its server name.
                while (keysIterator.hasNext()) {
                    key = keysIterator.next();
                    this.set(key, attributes.get(key));
                }
            }

            // Is the document age restricted
            boolean ar = attributes.optBoolean(map.get("age_restricted"));
            if (!ar) {
                ar = attributes.optBoolean("age_restricted");
            }
            this.setAgeRestriction(ar);

            // Document price
            final double ONLINE_DOCUMENT_NO_PRICE = -1;
            // -1 is the "no price" sentinel, so a price of exactly -1 is treated as missing.
            // Currency defaults to "EUR" only when a price was found.
            double price = attributes.optDouble(map.get("price"), ONLINE_DOCUMENT_NO_PRICE);
            if (price == ONLINE_DOCUMENT_NO_PRICE) {
                price = attributes.optDouble("price", ONLINE_DOCUMENT_NO_PRICE);
            }
            if (price != ONLINE_DOCUMENT_NO_PRICE) {
                this.m_price = price;
                this.m_currency = attributes.optString(map.get("currency"), null);
                if (this.m_currency == null) {
                    this.m_currency = attributes.optString("currency", null);
                }
                if (this.m_currency == null) {
                    this.m_currency = "EUR";
                }
                this.m_hasAValidPrice = true;
            }

            // Document size
            long size = attributes.optLong(map.get("size"), -1);
            if (size == -1) {
                size = attributes.optLong("size", -1);
            }
            if (size != -1) {
                this.setSize(size);
            }

            // Title
            String title = attributes.optString(map.get("title"), null);
            if (title == null) {
                title = attributes.optString("title");
            }
            this.setTitle(title);

            // SubTitle
            String subTitle = attributes.optString(map.get("subtitle"), null);
            if (subTitle == null) {
                subTitle = attributes.optString("subtitle");
            }
            this.setSubTitle(subTitle);

            // Author
            String author = attributes.optString(map.get("author"), null);
            if (author == null) {
                author = attributes.optString("author");
            }
            this.setAuthor(author);

            // Publisher
            String date = attributes.optString(map.get("publisher"), null);
            if (date == null) {
                date = attributes.optString("publisher");
            }
            this.setPublisher(date);

            // Date
            date = attributes.optString(map.get("publication_date"), null);
            // Unlike the other fields, an empty string counts as missing here. Fallback order is
            // mapped publication_date, publication_date, mapped year, then year; if all are empty
            // the date is set to null.
            if (date == null || date.length() == 0) {
                date = attributes.optString("publication_date", null);
            }
            if (date == null || date.length() == 0) {
                date = attributes.optString(map.get("year"), null);
            }
            if (date == null || date.length() == 0) {
                date = attributes.optString("year", null);
            }
            if (date == null || date.length() == 0) {
                this.setPublicationDate(null);
            }
            else {
                this.setPublicationDate(DateUtils.getConvertedDate(date, true));
            }

            // document status
            String status = attributes.optString(map.get("status"), null);
            if (status == null) {
                status = attributes.optString("status", null);
            }
            // The status is changed only when a value exists, so the field otherwise keeps
            // UNKNOWN.
            if (status != null) {
                this.setStatus(DocumentStatus.valueOf(status));
            }

            // Catalog Document ID
            String catDocID = attributes.optString(map.get("catalog_document_id"), null);
            if (catDocID == null) {
                catDocID = attributes.optString("catalog_document_id");
            }
            this.setCatalogDocumentID(catDocID);

            // guaranteedAvailability
            long ga = attributes.optLong(map.get("guaranteed_availability"), -1);
            if (ga == -1) {
                ga = attributes.optLong("guaranteed_availability", -1);
            }
            if (ga != -1) {
                this.setGuaranteedAvailability(ga);
            }
        }
    }

    @Override
    public boolean hasCover() {
        return this.m_hasThumbnail;
    }

    @Override
    public URL getCover() {
        return this.getIconURL(IconSize.medium);
    }

    public URL getIconURL(IconSize size) {
        URL url = null;
        if (this.m_hasThumbnail) {

            url = TxtrDocument.getCoverURLForDocument(this.m_connector, this.getDocumentID(), size);
        }
        return url;
    }

    /**
     * Static so a cover URL can be built from a document ID alone. With size medium and ID 42 the
     * result is the endpoint followed by
     * "/delivery/img?documentID=42&type=DOCUMENTIMAGE&size=medium". A malformed URL is logged and
     * null is returned.
     */
    public static URL getCoverURLForDocument(TxtrConnector connector, String documentId, IconSize size) {
        URL url = null;

        String reqURLString = connector.getServerEndpoint();
        reqURLString += "/delivery/img?documentID=" + documentId + "&type=DOCUMENTIMAGE&size=" + size;

        try {
            url = new URL(reqURLString);
        }
        catch (MalformedURLException e) {
            connector.getLogger().error("Cannot compute the icon url", e);
        }
        return url;
    }

    @Override
    public URL getDocumentURL() {
        URL url = null;

        String reqURLString = this.m_connector.getServerEndpoint();
        String token = this.m_connector.getCurrentUserToken();
        if (token == null) {

            try {
                token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
            }
            catch (IOException e) {
                this.m_connector.getLogger().error("Cannot get an anonymous token", e);
                return url;
            }
        }

        if (!this.isDRM()) {
            reqURLString += "/delivery/document/" + this.getDocumentID() + "?token=" + token + "&format=" + this.getFormat().name() + "&inline=true";
        }
        else {
            reqURLString += "/delivery/document/" + this.getDocumentID() + "/metadata/com.bookpac.exporter.fulfillmenttoken?token=" + token;
        }

        try {
            url = new URL(reqURLString);
        }
        catch (MalformedURLException e) {
        }

        return url;
    }

    @Override
    public URL getRealDocumentURL() {
        URL url = null;

        String reqURLString = this.m_connector.getServerEndpoint();
        String token = this.m_connector.getCurrentUserToken();
        if (token == null) {

            try {
                token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
            }
            catch (IOException e) {
                this.m_connector.getLogger().error("Cannot get an anonymous token", e);
                return url;
            }
        }

        reqURLString += "/delivery/document/" + this.getDocumentID() + "?token=" + token + "&format=" + this.getFormat().name() + "&inline=true";

        try {
            url = new URL(reqURLString);
        }
        catch (MalformedURLException e) {

        }
        return url;
    }

    @Override
    public URL getPreviewURL() {
        return this.hasPreview(this.getFormat()) ? this.getPreviewURL(this.getFormat()) : null;
    }

    @Override
    public URL getPreviewURL(Format format) {
        URL url = null;

        // The token, and any anonymous login, is requested only when a preview exists for the
        // format.
        if (this.hasPreview(format)) {
            String reqURLString = this.m_connector.getServerEndpoint();
            String token = this.m_connector.getCurrentUserToken();
            if (token == null) {

                try {
                    token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
                }
                catch (IOException e) {
                    this.m_connector.getLogger().error("Cannot get an anonymous token", e);
                    return url;
                }
            }
            reqURLString += "/delivery/document/" + this.getDocumentID() + "/preview?token=" + token + "&format=" + format.name();

            try {
                url = new URL(reqURLString);
            }
            catch (MalformedURLException e1) {

            }
        }

        return url;
    }

    public boolean isCommercial() {
        return this.m_commercial;
    }

    public boolean hasVersion() {
        return this.m_hasAVersion;
    }

    public boolean hasValidPrice() {
        return this.m_hasAValidPrice;
    }

    /**
     * Replaces the list reference; later parsing or sorting acts on the list passed in.
     */
    public void setOnlineBookmarks(List<Bookmark> m_onlineBookmarks) {
        this.m_onlineBookmarks = m_onlineBookmarks;
    }

    /**
     * Returns the live list, so changes by the caller show up in this document.
     */
    public List<Bookmark> getOnlineBookmarks() {
        return this.m_onlineBookmarks;
    }

    public void setStatus(DocumentStatus m_status) {
        this.m_status = m_status;
    }

    @Override
    public DocumentStatus getStatus() {
        return this.m_status;
    }

    /**
     * Constant names go straight into the cover URL's size parameter, so renaming one changes the
     * request sent to the server.
     */
    public enum IconSize {
        original,
        large,
        normal,
        medium,
        small,
        mini
    }
}
