/*
 * Static entry points that turn JSON objects or JSON files into documents and turn documents back
 * into JSON, each delegating to a new DocumentJSONMapper or LocalDocumentJSONMapper. Readers pass
 * a new, empty DefaultLocalDocument or LocalLoanedDocument as the target, and the mapper fills it
 * and returns it. File readers load the text with StreamUtils, parse it, and turn JSON parse
 * errors into IOException. File writers serialize through the same mappers and add a format
 * version key before writing.
 */
package com.brilatec.entities.json;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities._3m.LoanedDocument;
import com.brilatec.entities._3m.LocalLoanedDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.brilatec.entities.generic.internals.StreamUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFactory {

    /**
     * Both writers store this key with the value "1". No mapper lists it as predefined, so on
     * reading it comes back as an entry in the document's additional data.
     */
    public static final String KEY_FORMAT_VERSION = "key_format_version";

    /**
     * Uses the base mapper, so bookmarks, highlights and the other local keys are not read into
     * typed fields and end up in additional data instead.
     */
    public static Document getDocumentFromJSON(JSONObject jsonDocumentObject)
            throws IOException {
        return new DocumentJSONMapper().toDocument(
                new DefaultLocalDocument(), jsonDocumentObject);
    }

    public static LoanedDocument getLocalLoanedDocumentFromJSON(
            JSONObject jsonDocumentObject) throws IOException {
        return (LoanedDocument) new LocalDocumentJSONMapper().toDocument(
                new LocalLoanedDocument(), jsonDocumentObject);
    }

    public static LocalDocument getLocalDocumentFromJSON(
            JSONObject jsonDocumentObject) throws IOException {
        return (LocalDocument) new LocalDocumentJSONMapper().toDocument(
                new DefaultLocalDocument(), jsonDocumentObject);
    }

    public static JSONObject getJSONFromDocument(Document document)
            throws IOException {
        return new DocumentJSONMapper().toJSON(document);
    }

    public static JSONObject getJSONFromLocalDocument(LocalDocument document)
            throws IOException {
        return new LocalDocumentJSONMapper().toJSON(document);
    }

    /**
     * Reading from File.
     * 
     * @param file
     *            the JSON file
     * @return the LocalDocument read from the file
     * @throws IOException
     */
    public static LocalDocument getLocalDocumentFromFile(File file)
            throws IOException {
        // Reads the whole file into memory before parsing.
        String jsonString = StreamUtils.readFromFile(file);
        LocalDocument document;
        try {
            document = (LocalDocument) new LocalDocumentJSONMapper()
                    .toDocument(new DefaultLocalDocument(),
                            new JSONObject(jsonString));
        } catch (JSONException e) {
            // Only the message is kept; the JSONException is not attached as the cause.
            throw new IOException(e.getMessage());
        }
        return document;
    }

    public static Document getDocumentFromJSONFile(File file)
            throws IOException {
        String jsonString = StreamUtils.readFromFile(file);
        Document document;
        try {
            document = new DocumentJSONMapper().toDocument(
                    new DefaultLocalDocument(), new JSONObject(jsonString));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return document;
    }

    /**
     * Does the same as getLocalDocumentFromFile: same mapper, same target type, same error
     * handling.
     */
    public static LocalDocument getLocalDocumentFromJSONFile(File file)
            throws IOException {
        String jsonString = StreamUtils.readFromFile(file);
        LocalDocument document;
        try {
            document = (LocalDocument) new LocalDocumentJSONMapper()
                    .toDocument(new DefaultLocalDocument(), new JSONObject(
                            jsonString));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return document;
    }

    public static void writeDocumentToJSONFile(Document document, File file)
            throws IOException {
        JSONObject json = getJSONFromDocument(document);
        try {
            // With a constant key and a string value this put is not expected to throw. If it
            // does, the stack trace is printed and the file is still written without the version
            // key.
            json.put(KEY_FORMAT_VERSION, "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StreamUtils.writeToFile(json.toString(), file);
}

    public static void writeLocalDocumentToJSONFile(LocalDocument document,
            File file) throws IOException {
        JSONObject json = getJSONFromLocalDocument(document);
        try {
            json.put(KEY_FORMAT_VERSION, "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writes the compact single-line form that JSONObject.toString produces.
        StreamUtils.writeToFile(json.toString(), file);
    }
}
