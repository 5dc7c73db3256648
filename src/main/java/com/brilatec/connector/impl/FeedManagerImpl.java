package com.brilatec.connector.impl;

import com.brilatec.connector.FeedManager;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.feed.FeedItem;
import com.brilatec.entities.feed.FeedItemImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the FeedManager API
 * @see FeedManager
 */
public class FeedManagerImpl implements FeedManager {
    /**
     * Connector shared with the document manager below.
     */
    private TxtrConnector m_connector;
    /**
     * Used only to turn a document embedded in a feed entry into an OnlineDocument.
     */
    private DocumentManagerImpl m_documentManager;
    /**
     * Three server methods: the current feed, and paging forwards and backwards from a given
     * entry.
     */
    private static final String GET_TIMELINE_METHOD = "WSTimelineMgmt.getTimeline";
    private static final String GET_TIMELINE_OLDER_METHOD = "WSTimelineMgmt.getTimelineOlderThan";
    private static final String GET_TIMELINE_NEWER_METHOD = "WSTimelineMgmt.getTimelineNewerThan";


    public FeedManagerImpl(final TxtrConnector connector) {
        m_connector = connector;
        m_documentManager = new DocumentManagerImpl(m_connector);
    }

    /**
     * Gets the current feed for the logged in user. If there is no user logged in, the anonymous user's feed is returned
     * @param limit The maximum number of {@link FeedItem }s to return
     * @throws IOException
     */
    @Override
    public List<FeedItem> getFeed(final int limit) throws IOException {
        // With no logged-in user the anonymous feed is requested, as the javadoc states.
        String token = m_connector.getCurrentUserToken();
        if (token == null) {
            token = m_connector.getAuthentificationManager().authenticateAnonymous();
        }

        try {


            JSONObject req = new JSONObject();
            req.put("method", GET_TIMELINE_METHOD);
            JSONArray params = new JSONArray();
            params.put(token);
            // Positional params are token and limit; the order must match the server method.
            params.put(limit);

            req.put("params", params);

            String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), req);
            m_connector.getLogger().error(String.valueOf(response.length()));
            System.out.println(response.length());

            JSONObject jsonResponse = new JSONObject(response);
            // "result" must be an object. If it is missing the query fails with IOException. A
            // result without "timelineEntries" makes getJSONArray throw, and that is rethrown as
            // IOException below.
            JSONObject result = jsonResponse.optJSONObject("result");
            if (result == null) {
                m_connector.getLogger().error("The server didn't answer correctly to get time line query : " + jsonResponse);
                throw new IOException("No result from the server for get time line query : " + jsonResponse);
            }

            JSONArray timeline = result.getJSONArray("timelineEntries");
            return parseFeedResults(timeline);

        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot execute get timeline method", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Gets the  feed for the logged in user, including  entries newer than timelineEntryId. If there is no user logged in, the anonymous user's feed is returned
     * @param limit The maximum number of {@link FeedItem }s to return
     * @throws IOException
     * @see com.brilatec.connector.DocumentManager
     */
    @Override
    public List<FeedItem> getTimelineNewerThan(final String timelineEntryID, final int limit) throws IOException {
        String token = m_connector.getCurrentUserToken();
        if (token == null) {
            token = m_connector.getAuthentificationManager().authenticateAnonymous();
        }

        try {

            JSONObject req = new JSONObject();
            req.put("method", GET_TIMELINE_NEWER_METHOD);
            JSONArray params = new JSONArray();
            params.put(token);
            // Positional params are token, then the reference entry ID, then limit.
            params.put(timelineEntryID);
            params.put(limit);

            req.put("params", params);

            String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), req);
            m_connector.getLogger().error(String.valueOf(response.length()));
            System.out.println(response.length());

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject result = jsonResponse.optJSONObject("result");
            if (result == null) {
                m_connector.getLogger().error("The server didn't answer correctly to get time line query : " + jsonResponse);
                throw new IOException("No result from the server for get time line query : " + jsonResponse);
            }

            JSONArray timeline = result.getJSONArray("timelineEntries");
            return parseFeedResults(timeline);

        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot execute get timeline newer than method", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Gets the  feed for the logged in user, including  entries that are older than timelineEntryId. If there is no user logged in, the anonymous user's feed is returned
     * @param limit The maximum number of {@link FeedItem }s to return
     * @throws IOException
     * @see com.brilatec.connector.DocumentManager
     */
    @Override
    public List<FeedItem> getTimelineOlderThan(final String timelineEntryID, final int limit) throws IOException {
        String token = m_connector.getCurrentUserToken();
        if (token == null) {
            token = m_connector.getAuthentificationManager().authenticateAnonymous();
        }

        try {

            JSONObject req = new JSONObject();
            req.put("method", GET_TIMELINE_OLDER_METHOD);
            JSONArray params = new JSONArray();
            params.put(token);
            // Same parameter order as getTimelineNewerThan; only the method name differs.
            params.put(timelineEntryID);
            params.put(limit);

            req.put("params", params);

            String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), req);
            m_connector.getLogger().error(String.valueOf(response.length()));
            System.out.println(response.length());

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject result = jsonResponse.optJSONObject("result");
            if (result == null) {
                m_connector.getLogger().error("The server didn't answer correctly to get time line query : " + jsonResponse);
                throw new IOException("No result from the server for get time line query : " + jsonResponse);
            }

            JSONArray timeline = result.getJSONArray("timelineEntries");
            return parseFeedResults(timeline);

        } catch (JSONException e) {
            m_connector.getLogger().error("Cannot execute get timeline method", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Turns every timeline entry into a FeedItemImpl. One bad entry aborts the whole parse, so no
     * partial list is returned. An empty array gives an empty list.
     */
    private List<FeedItem> parseFeedResults(final JSONArray jsonArray) throws JSONException {
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject oneItem = jsonArray.getJSONObject(i);
            if (oneItem != null) {

                FeedItem feedItem;
                try {
                    //create the base feed item
                    feedItem = new FeedItemImpl(oneItem);

                    //if the feed item has an optional document associated with it, let's create it and add it to the feedItem
                    if (!oneItem.optString("document").equals("")) { // if we have a document
                        //create the documentObject
                        JSONObject docObject = oneItem.optJSONObject("document");
                        // Reached only when "document" has a non-empty string form; optString
                        // gives "" for a missing key, so entries without a document are skipped.
                        OnlineDocument document = m_documentManager.createDocumentFromJSON(docObject);

                        // set it to the feed item.
                        feedItem.setDocument(document);
                    }

                    // add the feed item to the list to be returned
                    feedItems.add(feedItem);

                } catch (Exception e) {
                    // Any exception here, including one from FeedItemImpl, leaves as
                    // JSONException, which the public methods turn into IOException.
                    m_connector.getLogger().error("Cannot parse JSON", e);
                    throw new JSONException(e.getMessage());
                }


            }
        }
        return feedItems;
    }


}
