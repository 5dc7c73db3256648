/*
 * Represents one featured-content presentation with a growing, cached list of its documents. The
 * first constructor looks up the presentation's name, id and size, then loads documents. The
 * second only reads those fields from JSON, leaving the list empty until a fetch. fetch posts
 * getContentPresentationDocuments and appends each returned document to m_documents; the paging
 * getters extend that list on demand, and getDocumentsSorted clears and refills it. Image getters
 * build a delivery URL and probe it over HTTP, returning it only when it answers 200.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Channel;
import com.brilatec.connector.JSONFilteringUtility;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelImpl implements Channel {

  /**
   * Page size for the no-argument fetch.
   */
  private static final int INITIAL_FETCH_COUNT = 25;

  private TxtrConnector m_connector;

  private String m_id;
  private String m_name;

  private String m_affiliateId;

  private String m_presentationId;

  private int m_size = 0;

  private Map<String, URL> m_images = new HashMap<String, URL>();

  /**
   * Cache used by all the getters: fetch appends to it and getDocumentsSorted clears it. The
   * getters hand out this list itself, not a copy.
   */
  private List<OnlineDocument> m_documents = new ArrayList<OnlineDocument>();

  public static final String STORE_FRONT_TEASER_LARGE = "tablet-L";

  public static final String STORE_FRONT_TEASER_SMALL = "hdpi";

  public static final String STORE_FRONT_BANNER_LARGE = "mdpi";

  public static final String STORE_FRONT_BANNER_SMALL = "mdpi";

  /**
   * m_id starts as presentationId, so it has a value even if the lookup returns no result. The
   * lookup runs before fetch(0, -1), which passes -1 as the count.
   */
  public ChannelImpl(TxtrConnector connector, String affiliateId, String presentationId) throws IOException {
    m_connector = connector;
    m_affiliateId = affiliateId;
    m_presentationId = presentationId;
    m_id = presentationId;

    getContentPresentationById();

    fetch(0, -1);

  }

  /**
   * Makes no network call: the fields come only from the JSON, and the document list stays empty.
   */
  public ChannelImpl(TxtrConnector connector, JSONObject jsonObject) throws IOException, JSONException {
    m_connector = connector;
    parseJSONOBject(jsonObject);
  }

  public void fetch() throws IOException {
    fetch(0, INITIAL_FETCH_COUNT, null);
  }

  public void fetch(int offset, int count) throws IOException {
    fetch(offset, count, null);
  }

  /**
   * Falls back to an anonymous token when there is no user token. Results are appended after
   * whatever is already cached, so callers pass the current size as offset to extend the list. A
   * JSONException is logged rather than thrown, and documents added before it stay in place.
   */
  public void fetch(int offset, int count, String sortby) throws IOException {
    String token = m_connector.getCurrentUserToken();
    if (token == null) {
      token = m_connector.getAuthentificationManager().authenticateAnonymous();
    }
    try {
      JSONObject invocation = new JSONObject();
      invocation.put("method", "WSFeaturedContentMgmt.getContentPresentationDocuments");
      JSONArray args = new JSONArray();
      args.put(token);
      args.put(m_affiliateId);
      args.put(m_presentationId);
      args.put(offset);
      args.put(count);
      args.put(sortby);
      args.put(false);
      invocation.put("params", args);
      invocation.put("exclude", JSONFilteringUtility.includeOnlyAttributesForStoreDocumentList());
      m_connector.getLogger().info("Fetching channel : " + m_presentationId + " offset " + offset + " count " + count);

      final String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), "1.50", invocation);

      JSONObject json = new JSONObject(response);
      // A missing or non-array result adds nothing.
      JSONArray array = json.optJSONArray("result");
      if (array != null) {
        for (int i = 0; i < array.length(); ++i) {
          TxtrDocument doc = new TxtrDocument(m_connector, array.getJSONObject(i));
          m_documents.add(doc);
        }
      }

    } catch (JSONException e) {
      m_connector.getLogger().error("Cannot create invocation object", e);
    }
  }

  /**
   * Fields are updated only when the reply has a result object; otherwise the name stays null and
   * the id stays presentationId. JSON errors are only logged.
   */
  private void getContentPresentationById() throws IOException {
    try {
      JSONObject invocation = new JSONObject();
      invocation.put("method", "WSFeaturedContentMgmt.getContentPresentationByID");
      JSONArray args = new JSONArray();
      args.put(m_affiliateId);
      args.put(m_presentationId);
      args.put(m_connector.getUserNature());
      args.put(0);
      args.put(-1);
      args.put((String) null);
      args.put(false);

      invocation.put("params", args);
      m_connector.getLogger().info("Fetching channel : " + invocation);

      final String response = TXTRServer.post(m_connector, m_connector.getServerEndpoint(), invocation);

      JSONObject json = new JSONObject(response);
      JSONObject chan = json.optJSONObject("result");

      m_connector.getLogger().info("Fetching channel - response : " + response);
      if (chan != null) {
        m_name = chan.optString("displayName", null);
        m_id = chan.optString("presentationID", m_presentationId);
        m_size = chan.optInt("size", 0);
      }
    } catch (JSONException e) {
      m_connector.getLogger().error("Cannot create invocation object", e);
    }
  }

  /**
   * m_id reads the same presentationID key as m_presentationId, so the two match. When displayName
   * is absent, the name falls back to the presentation id.
   */
  protected void parseJSONOBject(JSONObject chan) throws JSONException {
    m_affiliateId = chan.optString("affiliateID", null);
    m_presentationId = chan.optString("presentationID", null);

    m_name = chan.optString("displayName", null);
    m_id = chan.optString("presentationID", m_presentationId);

    m_size = chan.optInt("size", 0);

    if (m_name == null) {
      m_name = chan.optString("presentationID", null);
    }
  }

  /**
   * Uses the cached count as the range, so it never triggers a fetch.
   */
  @Override
  public Map<String, URL> getDocumentsFromChannels() throws IOException {
    return getDocumentsFromChannels(0, m_documents.size());
  }

  /**
   * Fetches only the missing tail, then maps each existing index's document id to its medium cover
   * URL. Example: with 25 cached, offset 20 and count 10 give end 30 and fetch(25, 5), then
   * indexes 20 to 29 that are present. The LinkedHashMap keeps list order, and a repeated document
   * id keeps one entry.
   */
  public Map<String, URL> getDocumentsFromChannels(int offset, int count) throws IOException {
    int end = offset + count;

    if (end > m_documents.size()) {
      // fetch more documents
      fetch(m_documents.size(), end - m_documents.size());
    }

    Map<String, URL> map = new LinkedHashMap<String, URL>();
    for (int i = offset; i < end; ++i) {
      if (i < m_documents.size()) {
        map.put(m_documents.get(i).getDocumentID(), TxtrDocument.getCoverURLForDocument(m_connector,
            m_documents.get(i).getDocumentID(), TxtrDocument.IconSize.medium));
      }
    }

    return map;
  }

  /**
   * Translates the criterion into a server sort key and reloads the page from scratch through
   * getDocumentsSorted.
   */
  @Override
  public List<OnlineDocument> getDocumentsFromChannel(int offset, int max, SearchResult.Criteria crit)
      throws IOException {
    return getDocumentsSorted(getAssociatedIdOfSortCriteria(crit), offset, max);
  }

  /**
   * Counts cached documents, not the size the server reported into m_size.
   */
  @Override
  public int getDocumentCount() {
    return m_documents.size();
  }

  /**
   * Falls back to the id when no display name is known.
   */
  @Override
  public String getName() {
    return (m_name == null ? m_id : m_name);
  }

  @Override
  public String getId() {
    return m_id;
  }

  @Override
  public Map<String, URL> getImages() {
    return m_images;
  }

  /**
   * Small and large banners both use mdpi, so they resolve to the same image URL.
   */
  @Override
  public URL getSmallBanner() {
    return getContentPresentationImage(STORE_FRONT_BANNER_SMALL);
  }

  @Override
  public URL getLargeBanner() {
    return getContentPresentationImage(STORE_FRONT_BANNER_LARGE);
  }

  @Override
  public URL getLargeTeaser() {
    return getContentPresentationImage(STORE_FRONT_TEASER_LARGE);
  }

  @Override
  public URL getSmallTeaser() {
    return getContentPresentationImage(STORE_FRONT_TEASER_SMALL);
  }

  /**
   * The image id is the channel id, a dash and the size tag, plus .png. Every call opens an HTTP
   * connection to check the URL. Only status 200 returns it; any other status or exception is
   * logged and gives null.
   */
  private URL getContentPresentationImage(String id) {
    String url = m_connector.getServerEndpoint() + "/delivery/img?token=" + m_connector.getUserNature()
        + "&type=CONTENTPRESENTATION&affiliateID=" + m_affiliateId + "&presentationID=" + m_presentationId
        + "&imageID=" + m_id + "-" + id + ".png";

    try {
      URL imageUrl = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
      if (TXTRServer.CONNECTOR_TRACE) {
        System.out.println(url);
      }
      if (connection.getResponseCode() == 200) {
        m_connector.getLogger().info(
            "Retrieving channel image for " + m_presentationId + " from " + imageUrl.toExternalForm());
        return imageUrl;
      }
      m_connector.getLogger().info(
          "Cannot retrieve channel image for " + m_presentationId + " : " + connection.getResponseCode());
    } catch (Exception e) {
      m_connector.getLogger().error("Cannot retrieve channel image for " + m_presentationId + " : " + e.getMessage());
    }
    return null;
  }

  @Override
  public List<OnlineDocument> getDocuments() {
    return m_documents;
  }

  /**
   * Extends the cache the same way as getDocumentsFromChannels, but returns the whole list rather
   * than the requested slice.
   */
  @Override
  public List<OnlineDocument> getDocuments(int offset, int count) throws IOException {
    int end = offset + count;

    if (end > m_documents.size()) {
      // fetch more documents
      fetch(m_documents.size(), end - m_documents.size());
    }
    return m_documents;
  }

  /**
   * Clears the cache before fetching, so afterwards index 0 holds the document at offset. An
   * IOException is logged, and the empty or partial list is returned.
   */
  public List<OnlineDocument> getDocumentsSorted(String altSort, int offset, int count) {
    m_documents.clear();
    try {
      fetch(offset, count, altSort);
    } catch (IOException e) {
      m_connector.getLogger().error("Can't refetch the channel", e);
    }
    return m_documents;
  }

  /**
   * A null criterion, a criterion without a case or an unmapped attribute gives null, which fetch
   * passes as the sortby param.
   */
  public String getAssociatedIdOfSortCriteria(SearchResult.Criteria c) {
    if (c != null) {
      switch (c) {
      case AUTHOR:
        return (String) m_connector.getAttributesMapping().get("author");
      case TITLE:
        return (String) m_connector.getAttributesMapping().get("title");
      case PRICE:
        return (String) m_connector.getAttributesMapping().get("price");
      case DATE:
        return (String) m_connector.getAttributesMapping().get("publication_date");
      default:
        break;
      }
    }
    return null;
  }
}
