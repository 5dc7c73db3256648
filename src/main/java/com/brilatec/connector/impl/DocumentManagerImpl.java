/*
 * Implements the connector's document operations by building request objects with a "method" name
 * and a positional "params" array, posting them through TXTRServer to the connector's server
 * endpoint, and turning the returned "result" objects into TxtrDocument instances through
 * createDocumentFromJSON. Documents fetched this way go into OnlineDocumentCache, and getDocument
 * reads that cache first. For that reason the bookmark sync methods invalidate a document's cache
 * entry before refetching it to compare local and remote bookmarks. Uploads skip the JSON path and
 * post the raw file to the DELIVERY URL with an Apache HttpClient. Only getDocument and the
 * catalog lookups fall back to an anonymous token; the other calls send whatever
 * getCurrentUserToken returns.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.DocumentList;
import com.brilatec.connector.DocumentManager;
import com.brilatec.connector.JSONFilteringUtility;
import com.brilatec.connector.security.Hashing;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only state is the connector. Every instance reaches the document cache through
 * OnlineDocumentCache.getCache(), so documents cached by one call are visible to later lookups.
 */
public class DocumentManagerImpl implements DocumentManager {

    /**
     * Appended to the server endpoint in uploadDocument, followed by a query string that is built
     * by hand.
     */
    public static final String DELIVERY = "/delivery/document/upload";

    /**
     * Supplies the endpoint, user token, logger and authentication manager. The sync methods also
     * ask it for the document manager they refetch through.
     */
    protected TxtrConnector m_connector;

    public DocumentManagerImpl(TxtrConnector connector) {
        m_connector = connector;
    }

    /**
     * Binds one server document object to this connector as a TxtrDocument. FeedManagerImpl also
     * uses it for documents embedded in feed items.
     */
    public OnlineDocument createDocumentFromJSON(JSONObject doc) throws JSONException {
        return new TxtrDocument(m_connector, doc);
    }

    /**
     * A cache hit returns at once without touching the server. On a miss, a successful result is
     * cached before it is returned. A server error, a missing or null "result", and malformed JSON
     * are all logged and give null rather than an exception, so callers must check for null. The
     * anonymous authentication call sits outside the try blocks, so its exceptions reach the
     * caller.
     */
    @Override
    public OnlineDocument getDocument(final String docID) throws IOException {
        OnlineDocument result = OnlineDocumentCache.getCache().getOnlineDocumentById(docID);
        if (result != null) {
            m_connector.getLogger().info("Retrieved cached document for " + docID);
            return result;
        }

        String token;
        if (m_connector.getCurrentUserToken() != null)
            token = m_connector.getCurrentUserToken();
        else
            token = m_connector.getAuthentificationManager().authenticateAnonymous();

        String response;
        try {
            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.getDocument");
            JSONArray params = new JSONArray();
            params.put(token);
            params.put(docID);
            req.put("params", params);

            // The inner try covers the call and the parsing of its reply. IOException from the
            // post and JSONException from building the request fall through to the outer handlers.
            try {
                response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), "1.37.0", req);
                JSONObject jsonResponse = new JSONObject(response);
                // has() alone would accept a reply like {"result": null}; the isNull check keeps
                // JSON null from being turned into a document.
                if (jsonResponse.has("result") && !jsonResponse.isNull("result")) {
                    result = createDocumentFromJSON(jsonResponse.getJSONObject("result"));
                    OnlineDocumentCache.getCache().addOnlineDocument(result);
                } else {
                    m_connector.getLogger().error("Cannot retrieve document " + docID + " : " + jsonResponse);
                    result = null;
                }

            } catch (TxtrException e) {
                m_connector.getLogger().error("Cannot retrieve document " + docID + " : " + e.getMessage());
                result = null;
            } catch (JSONException e) {
                m_connector.getLogger().error("Cannot retrieve document " + docID + " : " + e.getMessage());
                result = null;
            }

        } catch (IOException e) {
            m_connector.getLogger().error("Cannot get document", e);
            result = null;
        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot get document", e);
            result = null;
        }
        return result;
    }

    @Override
    public List<OnlineDocument> getDocumentsInList(DocumentList list) throws IOException {
        return getDocumentsInList(list.getID());
    }

    /**
     * The params are the token, the list ID and the range bounds 0 and -1, exactly as sent. A
     * reply without a "result" array gives an empty list, and JSON errors become IOException.
     */
    @Override
    public List<OnlineDocument> getDocumentsInList(final String listID) throws IOException {
        List<OnlineDocument> documents = new ArrayList<OnlineDocument>();

        String response;
        try {
            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.getDocumentsInList");
            JSONArray params = new JSONArray();
            params.put(m_connector.getCurrentUserToken());
            params.put(listID);
            params.put(0); //from
            params.put(-1); //to
            req.put("params", params);

            // The filter object from JSONFilteringUtility goes under "exclude" alongside the
            // params.
            req.put("exclude", JSONFilteringUtility.includeOnlyAttributesForStoreDocumentList());

            // post main request
            response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), "1.50", req);
            JSONArray resultArray = new JSONObject(response).optJSONArray("result");
            if (resultArray != null) {
                // Each document is cached as well as returned, so later getDocument calls for
                // these IDs skip the server.
                for (int i = 0; i < resultArray.length(); i++) {
                    OnlineDocument document = createDocumentFromJSON(resultArray.getJSONObject(i));
                    documents.add(document);
                    OnlineDocumentCache.getCache().addOnlineDocument(document);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return documents;
    }

    @Override
    public void deleteDocument(final OnlineDocument document) throws IOException {
        deleteDocument(document.getDocumentID());
    }

    /**
     * The server method takes an array of IDs, so the single ID is wrapped in a one-element array.
     */
    @Override
    public void deleteDocument(final String documentID) throws IOException {
        try {

            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.removeDocuments");
            JSONArray params = new JSONArray();
            params.put(m_connector.getCurrentUserToken());

            JSONArray docs = new JSONArray();
            docs.put(documentID);
            params.put(docs);
            req.put("params", params);

            // The cache entry is removed only after post returns. If post throws, the exception
            // propagates and the cached copy stays.
            TXTRServer.post(m_connector, m_connector.getServerEndpoint(), req);
            // we want to invalidate the cache if the general remove was OK
            OnlineDocumentCache.getCache().remove(documentID);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

    }

    /**
     * The query carries the token, the target list, the file name with spaces turned into hyphens,
     * and the format value. The same format value is passed as the FileEntity content type for the
     * request body.
     */
    @Override
    public String uploadDocument(final String addToList, final File file, final Document.Format format) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        String md5 = Hashing.calculateMd5From(file);

        StringBuffer endpoint = new StringBuffer(m_connector.getServerEndpoint() + DELIVERY);
        endpoint.append("?token=").append(m_connector.getCurrentUserToken());
        endpoint.append("&addToList=").append(addToList);
        endpoint.append("&fileName=").append(file.getName().replace(" ", "-"));
        endpoint.append("&format=").append(format.value());
        // The md5 parameter is added only when Hashing accepts the computed value; otherwise the
        // upload goes out without it.
        if (Hashing.isValidMd5Hash(md5))
            endpoint.append("&md5=").append(md5);

        HttpPost postMethod = new HttpPost(endpoint.toString());
        postMethod.setEntity(new FileEntity(file, format.value()));

        HttpResponse httpResponse = httpClient.execute(postMethod);

        // Any status other than 200 fails before the body is read.
        if (httpResponse.getStatusLine().getStatusCode() != 200)
            throw new IOException("Cannot upload document : " + httpResponse.getStatusLine().getReasonPhrase());

        String response = StreamUtils.read(httpResponse.getEntity().getContent());
        String[] split = response.split(" ");
        // The body must be exactly two space-separated words with "OK" first. For example, "OK
        // 42\n" splits into "OK" and "42\n", and trim returns "42". A body of just "OK", or one
        // with extra words, throws.
        if (split.length != 2 || !("OK".equals(split[0])))
            throw new IOException("Cannot upload document : " + response);

        return split[1].trim();
    }

    @Override
    public List<Document> getRelatedDocuments(final String docId) throws IOException {
        // Defaults to five results.
        return getRelatedDocuments(docId, 5);
    }

    /**
     * The params are the token, the document ID, offset 0 and numResults. Unlike
     * getDocumentsInList, a missing "result" array is an error here, not an empty list. Each
     * related document is also cached.
     */
    @Override
    public List<Document> getRelatedDocuments(final String docId, final int numResults) throws IOException {

        try {
            List<Document> documents = new ArrayList<Document>();

            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.getDocumentsRelatedToDocument");
            JSONArray params = new JSONArray();
            params.put(m_connector.getCurrentUserToken());
            params.put(docId);
            params.put(0);
            params.put(numResults);
            req.put("params", params);

            String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), req);
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray res = jsonResponse.optJSONArray("result");
            if (res == null)
                throw new IOException("Cannot retrieve related documents : " + jsonResponse);

            for (int i = 0; i < res.length(); i++) {
                JSONObject item = res.getJSONObject(i);
                OnlineDocument doc = createDocumentFromJSON(item);
                documents.add(doc);
                OnlineDocumentCache.getCache().addOnlineDocument(doc);
            }

            return documents;

        } catch (JSONException e) {
            throw new IOException("Cannot retrieve related documents : " + e.getMessage());
        }
    }

    @Override
    public List<Document> getRelatedDocuments(final OnlineDocument doc) throws IOException {
        return getRelatedDocuments(doc.getDocumentID());
    }

    @Override
    public List<Document> getRelatedDocuments(final OnlineDocument doc, final int numResults) throws IOException {
        return getRelatedDocuments(doc.getDocumentID(), numResults);
    }

    //TODO: ATTENTION, THIS IS BLOCKING! Override and run in background.
    @Override
    public boolean isServerUpdateToLastPosition(LocalDocument localDocument) {
        // Returns true only when BookmarkUtils reports SERVER_ADDED_UPDATED for the
        // "last.position" bookmark. A failed fetch (null), a non-TxtrDocument result, or any
        // Throwable gives false, and the Throwable is logged.
        boolean result = false;

        try {
            // Dropping the cached copy forces getDocument to fetch current bookmarks from the
            // server instead of returning stale ones.
            OnlineDocumentCache.getCache().invalidateDocument(localDocument.getOnlineDocumentId());
            OnlineDocument remoteDocument = m_connector.getDocumentManager().getDocument(localDocument.getOnlineDocumentId());

            if ((remoteDocument instanceof TxtrDocument)) {
                Document.Bookmark localBookmark = localDocument.getBookmark("last.position");
                Document.Bookmark remoteBookmark = null;
                // If several remote bookmarks carry that name, the last one in list order is
                // compared.
                for (Document.Bookmark b : ((TxtrDocument) remoteDocument).getOnlineBookmarks()) {
                    if (b.name.equals("last.position")) {
                        remoteBookmark = b;
                    }
                }
                BookmarkUtils.BookmarkComparison comparison = BookmarkUtils.compareBookmarks(localBookmark, remoteBookmark);
                if (comparison == BookmarkUtils.BookmarkComparison.SERVER_ADDED_UPDATED)
                    result = true;
            }

        } catch (Throwable t) {
            m_connector.getLogger().error(t.getMessage(), t);
        }

        return result;
    }

    @Override
    public synchronized boolean syncBookmarks(LocalDocument... localDocuments) {
        boolean success = false;
        try {

            boolean allSucceeded = true;
            String authToken = m_connector.getCurrentUserToken();
            if (authToken == null) {
                m_connector.getLogger().warn("Could not sync bookmarks. User not authenticated");
            } else {

                for (LocalDocument localDoc : localDocuments) {
                    OnlineDocumentCache.getCache().invalidateDocument(localDoc.getOnlineDocumentId());
                    OnlineDocument remoteDocument = m_connector.getDocumentManager().getDocument(localDoc.getOnlineDocumentId());
                    if (!(remoteDocument instanceof TxtrDocument)) {
                        allSucceeded = false;
                    } else {
                        // Java monitors are reentrant, so calling the synchronized private
                        // overload while holding this lock does not block.
                        boolean result = syncBookmarks(authToken, localDoc, remoteDocument);
                        allSucceeded = result && allSucceeded;
                    }
                }

                success = allSucceeded;
            }

        } catch (Throwable t) {
            m_connector.getLogger().error(t.getMessage(), t);
        }

        return success;
    }

    @Override
    public synchronized boolean syncLastPositionBookmark(LocalDocument localDocument) {
        boolean success = false;

        try {
            success = syncBookmark(localDocument, "last.position");
        } catch (Throwable t) {
            m_connector.getLogger().error(t.getMessage(), t);
        }

        return success;
    }

    @Override
    public synchronized boolean syncBookmark(LocalDocument localDocument, String bookmarkName) {
        boolean success = false;

        try {

            OnlineDocumentCache.getCache().invalidateDocument(localDocument.getOnlineDocumentId());
            OnlineDocument remoteDocument = m_connector.getDocumentManager().getDocument(localDocument.getOnlineDocumentId());

            if (remoteDocument instanceof TxtrDocument) {
                String authToken = m_connector.getCurrentUserToken();
                if (authToken == null) {
                    m_connector.getLogger().warn("Could not sync bookmarks. User not authenticated");
                } else {

                    Document.Bookmark localBookmark = localDocument.getBookmark(bookmarkName);
                    Document.Bookmark remoteBookmark = null;
                    // find / parse remote bookmark

                    for (Document.Bookmark b : ((TxtrDocument) remoteDocument).getOnlineBookmarks()) {
                        // A remote bookmark matches when its name equals bookmarkName, or, if it
                        // is not the last position, when its entry equals bookmarkName. Bookmarks
                        // with a null name or entry are skipped. Every match is passed to
                        // setLastReadPositionForPositionJump, and the last match in list order is
                        // kept.
                        if ((b.name != null) && (b.entry != null)) {
                            if (b.name.equals(bookmarkName) || (!(b.name.equals("last.position")) && b.entry.equals(bookmarkName))) {
                                remoteBookmark = b;
                                BookmarkUtils.setLastReadPositionForPositionJump(b);
                            }
                        }
                    }

                    // If neither side has the bookmark, nothing is done and false is returned. If
                    // only the server has it, it is copied locally and true is returned without a
                    // server call. Otherwise BookmarkUtils merges the two, and the result depends
                    // on sending the changes.
                    if ((localBookmark != null) || (remoteBookmark != null)) {

                        if (localBookmark == null) {
                            BookmarkUtils.addLocalBookmark(localDocument, remoteBookmark);
                            success = true;
                        } else {
                            JSONObject toUpdateRemotely = BookmarkUtils.syncBookmarks(localDocument, localBookmark, remoteBookmark);
                            success = BookmarkUtils.sendBookmarksToServer(m_connector, localDocument, toUpdateRemotely);
                        }

                    }

                }
            }

        } catch (Throwable t) {
            m_connector.getLogger().error(t.getMessage(), t);
        }

        return success;
    }

    /**
     * Merges every bookmark of one document in a single server round trip. Any Throwable,
     * including the IOException from a JSON copy failure, is logged and gives false.
     */
    private synchronized boolean syncBookmarks(String authToken, LocalDocument localDocument, OnlineDocument remoteDocument) {
        boolean success = false;

        try {

            if (!(remoteDocument instanceof TxtrDocument)) {
                success = false;
            } else {

                // build bookmark maps: the last position is keyed by name, all others by entry

                List<Document.Bookmark> remoteBookmarkList = ((TxtrDocument) remoteDocument).getOnlineBookmarks();
                // On both sides the last position is keyed by name and every other bookmark by
                // entry. Two bookmarks sharing an entry therefore collapse to the later one in
                // list order, and one with no entry is stored under the null key, which HashMap
                // permits.
                HashMap<String, Document.Bookmark> remoteBookmarks = new HashMap<String, Document.Bookmark>();
                for (int i = 0; i < remoteBookmarkList.size(); i++) {
                    Document.Bookmark bookmark = remoteBookmarkList.get(i);
                    if (bookmark.name != null && bookmark.name.equals("last.position")) { // last position
                        remoteBookmarks.put(bookmark.name, bookmark);
                    } else {
                        remoteBookmarks.put(bookmark.entry, bookmark);
                    }
                }

                List<Document.Bookmark> localBookmarkList = localDocument.getAllBookmarks();
                HashMap<String, Document.Bookmark> localBookmarks = new HashMap<String, Document.Bookmark>();
                for (int i = 0; i < localBookmarkList.size(); i++) {
                    Document.Bookmark bookmark = localBookmarkList.get(i);
                    if (bookmark.name != null && bookmark.name.equals("last.position")) { // last position
                        localBookmarks.put(bookmark.name, bookmark);
                    } else {
                        localBookmarks.put(bookmark.entry, bookmark);
                    }
                }

                JSONObject toUpdateRemotely = new JSONObject();

                // HashMap order is unspecified, so the order in which keys are merged is not
                // fixed. When two results share a JSON key, the later one overwrites the earlier
                // in toUpdateRemotely.
                Iterator<String> it = localBookmarks.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Document.Bookmark localBookmark = localBookmarks.get(key);
                    Document.Bookmark remoteBookmark = remoteBookmarks.get(key);

                    JSONObject json = BookmarkUtils.syncBookmarks(localDocument, localBookmark, remoteBookmark);
                    if (json != null) {
                        Iterator<String> jsonIterator = json.keys();
                        while (jsonIterator.hasNext()) {
                            String jsonKey = jsonIterator.next();
                            try {
                                toUpdateRemotely.put(jsonKey, json.get(jsonKey));
                            } catch (JSONException e) {
                                throw new IOException(e.getMessage());
                            }
                        }
                    }

                    // Removing matched remote entries leaves only bookmarks that exist on the
                    // server alone, which the next loop adds locally.
                    if (remoteBookmark != null)
                        remoteBookmarks.remove(key);
                }

                it = remoteBookmarks.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Remote-only bookmarks are added locally and are not put into the update sent
                    // to the server.
                    BookmarkUtils.addLocalBookmark(localDocument, remoteBookmarks.get(key));
                }

                // send bookmarks back to server
                success = BookmarkUtils.sendBookmarksToServer(m_connector, localDocument, toUpdateRemotely);
            }

        } catch (Throwable t) {
            success = false;
            m_connector.getLogger().error(t.getMessage(), t);
        }

        return success;
    }

    /**
     * Uses the same anonymous-token fallback as getDocument. It returns the "result" value through
     * optString, so a numeric ID comes back as its string form. Null is returned, after logging,
     * when the server errors, sends no result, or the JSON cannot be built or parsed. An
     * IOException from the post is not caught and reaches the caller.
     */
    @Override
    public String getCatalogDocumentIdByIsbn(String isbn) throws IOException {
        String result = null;

        String token;
        if (m_connector.getCurrentUserToken() != null)
            token = m_connector.getCurrentUserToken();
        else
            token = m_connector.getAuthentificationManager().authenticateAnonymous();

        String response;
        try {
            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.getCatalogDocumentID");
            JSONArray params = new JSONArray();
            params.put(token);
            params.put(isbn);
            req.put("params", params);

            try {
                response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), "1.36.8", req);
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.has("result") && !jsonResponse.isNull("result")) {
                    result = jsonResponse.optString("result");
                } else {
                    m_connector.getLogger().error("Cannot retrieve catalog document ID : " + jsonResponse);
                }

            } catch (TxtrException e) {
                m_connector.getLogger().error("Cannot retrieve catalog document ID : " + e.getMessage());
            }

        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot retrieve catalog document ID : ", e);
        }

        return result;
    }

    /**
     * Sends the same getCatalogDocumentID request and handles the reply the same way as
     * getCatalogDocumentIdByIsbn, with the same log messages. For a given ISBN and token it
     * therefore returns the same value.
     */
    public String getCatalogDocumentState(String isbn) throws IOException {
        String result = null;

        String token;
        if (m_connector.getCurrentUserToken() != null)
            token = m_connector.getCurrentUserToken();
        else
            token = m_connector.getAuthentificationManager().authenticateAnonymous();

        String response;
        try {
            JSONObject req = new JSONObject();
            req.put("method", "WSDocMgmt.getCatalogDocumentID");
            JSONArray params = new JSONArray();
            params.put(token);
            params.put(isbn);
            req.put("params", params);

            try {
                response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), "1.36.8", req);
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.has("result") && !jsonResponse.isNull("result")) {
                    result = jsonResponse.optString("result");
                } else {
                    m_connector.getLogger().error("Cannot retrieve catalog document ID : " + jsonResponse);
                }

            } catch (TxtrException e) {
                m_connector.getLogger().error("Cannot retrieve catalog document ID : " + e.getMessage());
            }

        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot retrieve catalog document ID : ", e);
        }

        return result;
    }

}
