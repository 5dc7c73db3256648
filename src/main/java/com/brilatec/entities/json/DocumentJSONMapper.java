/*
 * Converts between a Document and a flat JSONObject in both directions. Reading fills a document
 * supplied by the caller. First createDocumentFromPredefinedAttributes sets typed fields from the
 * known keys. Then addAdditionalDataToDocument copies every other key into the document's
 * additional data, turning nested objects into Maps and arrays into Lists. Writing starts from a
 * copy of the additional data and puts the known fields on top of it. The predefined key set is
 * per-instance state that subclass constructors extend, so that both reading steps agree on which
 * keys are typed.
 */
package com.brilatec.entities.json;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read and create a Document from a JSONObject. Every known parameters are
 * stored in predefined keys. Parameters that are not predefined go into a Map
 * object to the Document.
 * 
 * The predefined values are streamed to more specific methods, so every
 * Document that get created by JSON needs special handling of predefined
 * parameters has the the ability to override the method
 * createDocumentFromPredefinedAttributes.
 * 
 */

public class DocumentJSONMapper {
    /**
     * These key strings are the stored format, shared by toJSON and the reader. If one is renamed,
     * files written earlier carry the old key, and reading puts it into additional data instead of
     * the typed field.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_SUBTITLE = "key_subtitle";
    public static final String KEY_AUTHOR = "key_author";
    public static final String KEY_COVER = "key_cover";
    public static final String KEY_DESCRIPTION = "key_description";
    public static final String KEY_DOCUMENT_ID = "key_document_id";
    public static final String KEY_CATALOG_DOCUMENT_ID = "key_catalog_document_id";
    public static final String KEY_DRM = "key_drm";
    public static final String KEY_FORMAT = "key_format";
    public static final String KEY_ISBN = "key_isbn";
    public static final String KEY_LANGUAGE = "key_lang";
    public static final String KEY_OWNER = "key_owner";
    public static final String KEY_PAGES = "key_pages";
    public static final String KEY_PUBLICATION_DATE = "key_pubdate";
    public static final String KEY_PUBLISHER = "key_publisher";
    public static final String KEY_SIZE = "key_size";
    public static final String KEY_PRICE = "key_price";
    public static final String KEY_CURRENCY = "key_currency";
    public static final String KEY_FONT_SIZE = "key_font_size";
    public static final String KEY_BEAGLE_FONT_PREFERENCE = "key_beagle_font_preference";
    public static final String KEY_BEAGLE_BOOK_STATUS = "key_beagle_book_status";
    public static final String KEY_MARGIN_INDEX = "key_margin_index";
    
    
    /**
     * Pattern shared by toJSON and the reader. A new SimpleDateFormat is created on each call, so
     * no formatter instance is shared between threads.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:hm:ssZ";

    /**
     * Keys that addAdditionalDataToDocument skips. A key read into a typed field but left out of
     * this set is stored twice: once in the typed field and once in additional data. Subclass
     * constructors add to it after this constructor has filled it.
     */
    protected final Set<String> predefined_keys = new HashSet<String>();

    /**
     * Every key that createDocumentFromPredefinedAttributes reads is registered here, so none of
     * them is copied into additional data.
     */
    public DocumentJSONMapper() {
        predefined_keys.add(KEY_TITLE);
        predefined_keys.add(KEY_SUBTITLE);
        predefined_keys.add(KEY_AUTHOR);
        predefined_keys.add(KEY_COVER);
        predefined_keys.add(KEY_DESCRIPTION);
        predefined_keys.add(KEY_DOCUMENT_ID);
        predefined_keys.add(KEY_CATALOG_DOCUMENT_ID);
        predefined_keys.add(KEY_DRM);
        predefined_keys.add(KEY_FORMAT);
        predefined_keys.add(KEY_ISBN);
        predefined_keys.add(KEY_LANGUAGE);
        predefined_keys.add(KEY_OWNER);
        predefined_keys.add(KEY_PAGES);
        predefined_keys.add(KEY_PUBLICATION_DATE);
        predefined_keys.add(KEY_PUBLISHER);
        predefined_keys.add(KEY_SIZE);
        predefined_keys.add(KEY_PRICE);
        predefined_keys.add(KEY_CURRENCY);
        predefined_keys.add(KEY_FONT_SIZE);
        predefined_keys.add(KEY_BEAGLE_FONT_PREFERENCE);
        predefined_keys.add(KEY_BEAGLE_BOOK_STATUS);
        predefined_keys.add(KEY_MARGIN_INDEX);
    }

    /**
     * Final, so the reading order is fixed: typed fields first, then additional data. It returns
     * the instance it was given, which callers rely on when they cast the result. A null or empty
     * object returns doc unchanged, without applying any of the field defaults.
     */
    public final Document toDocument(Document doc, JSONObject jsonDocumentObject)
            throws IOException {
        if (jsonDocumentObject == null || jsonDocumentObject.length() == 0) {
            return doc;
        }
        try {
            createDocumentFromPredefinedAttributes(doc, jsonDocumentObject);
            addAdditionalDataToDocument(doc, jsonDocumentObject);
        } catch (Exception e) {
            // Failures from subclass overrides, and runtime errors such as ClassCastException, are
            // rewrapped here. Only the message is kept; the cause is lost.
            throw new IOException(e.getMessage());
        }
        return doc;
    }

    /**
     * A null document produces an empty object rather than an exception.
     */
    public JSONObject toJSON(Document document) throws IOException {
        JSONObject documentObject;
        if (document == null) {
            documentObject = new JSONObject();
        } else {
            try {
                // Additional data is copied first, so any predefined field put below overwrites an
                // additional entry with the same key. In org.json, put with a null value removes
                // the key, so a null getter leaves its key absent from the output.
                documentObject = new JSONObject(new HashMap<String, Object>(
                        document.getAdditionalData()));
                documentObject.put(KEY_AUTHOR, document.getAuthor());
                documentObject.put(KEY_COVER, document.getCover());
                documentObject.put(KEY_DESCRIPTION, document.getDescription());
                documentObject.put(KEY_DOCUMENT_ID, document.getDocumentID());
                documentObject.put(KEY_CATALOG_DOCUMENT_ID,
                        document.getCatalogDocumentID());
                documentObject.put(KEY_DRM, document.isDRM());
                documentObject.put(KEY_FORMAT, document.getFormat());
                documentObject.put(KEY_ISBN, document.getISBN());
                documentObject.put(KEY_LANGUAGE, document.getLanguage());
                documentObject.put(KEY_OWNER, document.getOwner());
                documentObject.put(KEY_PAGES, document.getPages());
                DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                Date publicationDate = document.getPublicationDate();
                // The date is written only when present; when it is absent, the reader sets a null
                // date.
                if (publicationDate != null) {
                    documentObject.put(KEY_PUBLICATION_DATE,
                            dateFormat.format(publicationDate));
                }
                documentObject.put(KEY_PUBLISHER, document.getPublisher());
                documentObject.put(KEY_TITLE, document.getTitle());
                documentObject.put(KEY_SUBTITLE, document.getSubTitle());
                documentObject.put(KEY_SIZE, document.getSize());
                documentObject.put(KEY_PRICE, document.getPrice());
                documentObject.put(KEY_CURRENCY, document.getCurrency());
                // These casts require the document to be a LocalDocument. Any other Document
                // raises ClassCastException, which the catch below rethrows as IOException.
                documentObject.put(KEY_FONT_SIZE,
                        ((LocalDocument) document).getFontSize());
                documentObject
                        .put(KEY_BEAGLE_FONT_PREFERENCE,
                                ((LocalDocument) document)
                                        .getBeagleFontPreference());
                // The status is stored as its numeric value, which the reader turns back into a
                // status with BeagleStatus.fromInt.
                documentObject
                        .put(KEY_BEAGLE_BOOK_STATUS,
                                ((LocalDocument) document).getBeagleStatus()
                                        .getValue());
                documentObject.put(KEY_MARGIN_INDEX,
                        ((LocalDocument) document).getMarginIndex());
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        return documentObject;
    }

    /**
     * Streams the value for every predefined key to the Document. To extend the
     * handling in a subclass, override this method
     * 
     * @param doc
     * @param jsonDocumentObject
     * @throws IOException
     */
    protected Document createDocumentFromPredefinedAttributes(Document doc,
            JSONObject jsonDocumentObject) throws IOException {
        try {
            // optString returns a default instead of throwing when a key is missing, so absent
            // text fields do not stop the read.
            doc.setTitle(jsonDocumentObject.optString(KEY_TITLE));
            doc.setSubTitle(jsonDocumentObject.optString(KEY_SUBTITLE));
            doc.setAuthor(jsonDocumentObject.optString(KEY_AUTHOR));
            // The cover is parsed only when the key is present. A malformed URL throws and turns
            // the whole read into an IOException.
            if (jsonDocumentObject.has(KEY_COVER)) {
                doc.setCover(new URL(jsonDocumentObject.getString(KEY_COVER)));
            }
            doc.setDescription(jsonDocumentObject.optString(KEY_DESCRIPTION));
            doc.setDocumentId(jsonDocumentObject.optString(KEY_DOCUMENT_ID));
            doc.setCatalogDocumentID(jsonDocumentObject
                    .optString(KEY_CATALOG_DOCUMENT_ID));
            doc.setDRM(jsonDocumentObject.optBoolean(KEY_DRM));
            // The format is set here through Document.Format.fromValue; LocalDocumentJSONMapper
            // sets it again afterwards through Format.valueOf.
            if (jsonDocumentObject.has(KEY_FORMAT)) {
                doc.setFormat(Document.Format.fromValue(jsonDocumentObject
                        .getString(KEY_FORMAT)));
            }
            doc.setISBN(jsonDocumentObject.optString(KEY_ISBN));
            doc.setLanguage(jsonDocumentObject.optString(KEY_LANGUAGE));
            doc.setOwner(jsonDocumentObject.optString(KEY_OWNER));
            // optInt makes missing pages default to 0.
            doc.setPages(jsonDocumentObject.optInt(KEY_PAGES));
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            Date publicationDate = null;
            
            // A missing or unparsable date throws ParseException. It is swallowed, so the document
            // gets a null publication date instead of the read failing.
            try{
            	publicationDate =  dateFormat.parse(jsonDocumentObject.optString(KEY_PUBLICATION_DATE));
            } catch (ParseException e){
            	//No Date arrived
            	//Publication date is already null
            }
            doc.setPublicationDate(publicationDate);
            doc.setPublisher(jsonDocumentObject.optString(KEY_PUBLISHER));
            // Missing numbers fall back to sentinels: size -1 and price -1.0.
            doc.setSize(jsonDocumentObject.optLong(KEY_SIZE, -1));
            doc.setPrice(jsonDocumentObject.optDouble(KEY_PRICE, -1d));
            // A missing currency stays null. The local fields that follow default to font size 2,
            // font preference 1, status fromInt(-1) and margin index -1. Their casts require doc
            // to be a LocalDocument.
            doc.setCurrency(jsonDocumentObject.optString(KEY_CURRENCY, null));
            ((LocalDocument) doc).setFontSize(jsonDocumentObject.optInt(KEY_FONT_SIZE, 2));
            ((LocalDocument) doc)
                    .setBeagleFontPreference(jsonDocumentObject.optInt(KEY_BEAGLE_FONT_PREFERENCE, 1));
            ((LocalDocument) doc)
                    .setBeagleStatus(LocalDocument.BeagleStatus.fromInt(jsonDocumentObject.optInt(KEY_BEAGLE_BOOK_STATUS, -1)));
            ((LocalDocument) doc)
            .setMarginIndex(jsonDocumentObject.optInt(KEY_MARGIN_INDEX, -1));
            
            return doc;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Add all attributes to document that are not predefined, to the additional
     * data of document
     * 
     * @param doc
     * @param jsonDocumentObject
     * @return
     * @throws IOException
     */
    protected final Document addAdditionalDataToDocument(Document doc,
            JSONObject jsonDocumentObject) throws IOException {
        Map<String, Object> dataAsMap;
        try {
            // Serializes the object and parses it again, so nested JSONObject and JSONArray values
            // reach the document as plain Maps and Lists.
            dataAsMap = jsonToMap(jsonDocumentObject.toString());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        for (Map.Entry<String, Object> entry : dataAsMap.entrySet()) {
            // Example: for {"key_title":"A","shelf":"x"}, only "shelf" → "x" is stored through
            // doc.set; the title was already set as a typed field.
            if (predefined_keys.contains(entry.getKey())) {
                continue;
            }
            doc.set(entry.getKey(), entry.getValue());
        }
        return doc;
    }

    /**
     * Make a Map from an JSONObject
     * 
     * @param jsonString
     * @return
     * @throws JSONException
     * @throws ParseException
     */
    protected final Map<String, Object> jsonToMap(String jsonString)
            throws JSONException, ParseException {
        Map<String, Object> retMap;
        // Null or empty text returns a new, empty, mutable map.
        if (jsonString == null || jsonString.length() == 0) {
            return new HashMap<String, Object>();
        }
        try {
            // Example: {"a":[1,{"b":2}],"c":{"d":true}} becomes a map where "a" is the List [1,
            // Map{b=2}] and "c" is Map{d=true}. Scalars, including JSONObject.NULL, are stored as
            // they are.
            JSONObject json = new JSONObject(jsonString);
            retMap = new HashMap<String, Object>();
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    value = arrayToList((JSONArray) value);
                    retMap.put(key, value);
                } else if (value instanceof JSONObject) {
                    // Nested objects recurse through their string form, so each level of nesting
                    // costs one serialize-and-parse.
                    value = jsonToMap(value.toString());
                    retMap.put(key, value);
                } else {
                    retMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            // The offset is always 0; the position of the JSON error appears only in the message.
            throw new ParseException(e.getMessage(), 0);
        }
        return retMap;
    }

    /**
     * Make a List from an JSONArray
     * 
     * @param array
     * @return
     * @throws ParseException
     * @throws JSONException
     */
    private List<? extends Object> arrayToList(JSONArray array)
            throws ParseException, JSONException {
        List<Object> retList;
        // A null or empty array returns a new, empty list.
        if (array == null || array.length() == 0) {
            return new ArrayList<Object>();
        }

        retList = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            // Elements follow the same rules as object values, so an array of arrays becomes a
            // list of lists and objects inside arrays become Maps.
            Object value = array.get(i);
            if (value instanceof JSONObject) {
                retList.add(jsonToMap(value.toString()));
            } else if (value instanceof JSONArray) {
                retList.add(arrayToList((JSONArray) value));
            } else {
                retList.add(value);
            }
        }
        return retList;
    }
}
