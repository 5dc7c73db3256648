/*
 * Runs document searches on the connector's server and turns the replies into SearchResult
 * objects. Search calls build a positional searchDocuments request with the session token first,
 * falling back to an anonymous token. Each is posted with the "1.50" version argument.
 * createResultList copies paging and status flags, then parseSearchResult adds one TxtrDocument
 * per hit and removes that id from OnlineDocumentCache. sort reruns the search string stored in an
 * existing SearchResult with a new ordering and adds the hits to it. JSONException is logged and
 * rethrown as IOException with its message only.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.JSONFilteringUtility;
import com.brilatec.connector.SearchManager;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchManagerImpl implements SearchManager
{

	private final TxtrConnector m_connector;

	public SearchManagerImpl(final TxtrConnector connector)
	{
		super();
		this.m_connector = connector;
	}

	@Override
	public SearchResult getDocumentsFromCategory(final String categoryId) throws IOException
	{
		String token = this.m_connector.getCurrentUserToken();
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSSearchDocument.searchDocuments");
			final JSONArray args = new JSONArray();
			args.put(token);
			// The category becomes a query term: id 42 is sent as "categoryID:42".
			args.put("categoryID:" + categoryId);
			args.put(new JSONArray());
			args.put(0);
			args.put(DEFAULT_NUMBER_OF_RESULTS);
			args.put(JSONObject.NULL);
			args.put(false);
			args.put(new JSONArray());
			args.put(new JSONArray());
			args.put(new JSONObject().put("resultType", "Object"));
			invocation.put("params", args);

			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), "1.50", invocation);
			final JSONObject myResult = new JSONObject(result).optJSONObject("result");
			if (myResult == null)
			{
				throw new IOException("Cannot achieve the search : " + result);
			}
			// An empty search string is stored in the result, so a later sort only filters by
			// category when a categoryId is given to sort.
			return createResultList(myResult, "", token);

		}
		catch (final JSONException e)
		{
			this.m_connector.getLogger().error("Cannot get document from category " + categoryId, e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Page size used when none is given, and also the step added to the server's offset in
	 * createResultList.
	 */
	public static final int DEFAULT_NUMBER_OF_RESULTS = 15;

	private static final String CREATE_SEARCH_METHOD = "WSSearchDocument.searchDocuments";

	/**
	 * Searches for documents
	 * 
	 * @param search
	 *            Searched query
	 * @return Server's response
	 * @throws IOException
	 */
	@Override
	public SearchResult search(final String search) throws IOException
	{
		return doSearch(search, 0, DEFAULT_NUMBER_OF_RESULTS, null);
	}

	/**
	 * Searches for documents
	 * 
	 * @param search
	 *            Searched query
	 * @param sortcriteria
	 *            The sort criteria, or null
	 * @return Server's response
	 * @throws IOException
	 */
	@Override
	public SearchResult search(final String search, final String sortcriteria) throws IOException
	{
		return doSearch(search, 0, DEFAULT_NUMBER_OF_RESULTS, sortcriteria);
	}

	/**
	 * Searches for documents
	 * 
	 * @param search
	 *            Searched query
	 * @param offset
	 *            Index of the first result
	 * @param sortcriteria
	 *            The sort criteria, or null
	 * @return Server's response
	 * @throws IOException
	 */
	@Override
	public SearchResult search(final String search, int offset, final String sortcriteria) throws IOException
	{
		return doSearch(search, offset, DEFAULT_NUMBER_OF_RESULTS, sortcriteria);
	}

	private SearchResult doSearch(final String search, int offset, final int numberOfResult,
			final String sortcriteria) throws IOException
	{
		String token = this.m_connector.getCurrentUserToken();
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		try
		{
			final String query = search;
			this.m_connector.getLogger().info("Searched query : " + query);

			final JSONObject invocation = new JSONObject();
			invocation.put("method", CREATE_SEARCH_METHOD);
			final JSONArray args = new JSONArray();
			args.put(token);
			args.put(query);
			args.put(new JSONArray().put("com.bookpac.archive.search.sources.local.shop"));
			// Offsets below 1 are sent as 0, and a page size below 1 is replaced by
			// DEFAULT_NUMBER_OF_RESULTS.
			if (offset > 0)
			{
				args.put(offset);
			}
			else
			{
				args.put(0);
			}
			if (numberOfResult > 0)
			{
				args.put(numberOfResult);
			}
			else
			{
				args.put(DEFAULT_NUMBER_OF_RESULTS);
			}
			// A null or empty sort criterion is sent as JSON null, leaving the ordering to the
			// server.
			if (sortcriteria == null || sortcriteria.length() == 0)
			{
				args.put(JSONObject.NULL);
			}
			else
			{
				args.put(sortcriteria);
			}
			args.put(false);

			args.put(new JSONArray().put("source").put("category").put("collectionTitle").put("currentVersionFormat")
					.put("currentVersionAccessType").put("tag"));
			args.put((Object) JSONObject.NULL);
			final JSONObject options = new JSONObject();
			options.put("resultType", "Object");
			args.put(options);
			invocation.put("params", args);
			// Here the attribute filter travels inside the request object under "exclude", rather
			// than as a separate argument to post.
			invocation.put("exclude", JSONFilteringUtility.includeOnlyAttributesForStoreDocumentList());

			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), "1.50", invocation);
			this.m_connector.getLogger().error("" + result.length());
			System.out.println(result.length());

			final JSONObject response = new JSONObject(result);
			final JSONObject myResult = response.optJSONObject("result");
			// A reply without a result object is logged in full and turned into an IOException.
			if (myResult == null)
			{
				this.m_connector.getLogger().error(
						"The server didn't answer correctly to the search query : " + response);
				throw new IOException("No result from the server for the search : " + response);
			}

			// These values are only logged; createResultList reads the same fields again from
			// myResult.
			final boolean hasMore = myResult.optBoolean("hasMore", false);
			final boolean isFinished = myResult.optBoolean("searchFinished", false);
			final int available = myResult.optInt("availableNumberOfResults", 0);
			final int total = myResult.optInt("totalNumberOfResults", 0);
			this.m_connector.getLogger().info(
					"Search - Finished : " + isFinished + " hasMore : " + hasMore + " available: " + available
							+ " total: " + total);
			// The original query is kept in the result so sort can resend it later.
			return createResultList(myResult, search, token);
		}
		catch (final JSONException e)
		{
			this.m_connector.getLogger().error("Cannot execute the search", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Missing fields fall back to searchFinished and searchExpired true, hasMore false and zero
	 * counts. The offset is the server's offset plus 15, whatever page size was requested: server
	 * offset 15 gives 30.
	 */
	SearchResult createResultList(final JSONObject result, final String searchString, final String token)
			throws JSONException
	{
		final SearchResult list = new SearchResultImpl(this, searchString, this.m_connector.getAttributesMapping(),
				token);

		list.setSearchFinished(result.optBoolean("searchFinished", true));
		list.setHasMore(result.optBoolean("hasMore"));
		list.setAvailableNumberOfResults(result.optInt("availableNumberOfResults", 0));
		list.setTotalNumberOfResults(result.optInt("totalNumberOfResults", 0));
		list.setOffset(result.optInt("offset", 0) + DEFAULT_NUMBER_OF_RESULTS);
		list.setSearchExpired(result.optBoolean("searchExpired", true));
		list.setSearchFinished(result.optBoolean("searchFinished", true));
		parseSearchResult(list, result);
		return list;
	}

	/**
	 * Entries without a searchResult object are skipped. Each parsed document's id is removed from
	 * the shared cache, so a cached copy under that id is not returned.
	 */
	void parseSearchResult(final SearchResult list, final JSONObject result) throws JSONException
	{
		if (result != null && result.optJSONArray("results") != null)
		{
			final JSONArray jsonArray = result.optJSONArray("results");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				final JSONObject jsonDoc = jsonArray.getJSONObject(i).optJSONObject("searchResult");
				if (jsonDoc != null)
				{
					final OnlineDocument doc = new TxtrDocument(this.m_connector, jsonDoc, true);
					list.addDocument(doc);
					OnlineDocumentCache.getCache().invalidateDocument(doc);
				}
			}
		}
	}

	@Override
	public void sort(final SearchResult searchResult, final int fetchSize, final String sortCriteria,
			final boolean revert, final String token) throws IOException
	{
		// The empty category fails isStringValid, so the stored search string is sent unchanged.
		sort(searchResult, "", fetchSize, sortCriteria, revert, token);
	}

	@Override
	public void sort(final SearchResult searchResult, final String categoryId, final int fetchSize,
			final String sortCriteria, final boolean revert, final String token) throws IOException
	{
		// Token order is the explicit argument first, then the current user, then an anonymous
		// login.
		String theToken = token;
		if (theToken == null)
		{
			theToken = this.m_connector.getCurrentUserToken();
			if (theToken == null)
			{
				theToken = this.m_connector.getAuthentificationManager().authenticateAnonymous();
			}
		}
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", CREATE_SEARCH_METHOD);
			final JSONArray args = new JSONArray();
			args.put(theToken);

			// The category term is added only when categoryId is non-empty, is not the text NULL,
			// and the query has no categoryID term yet. It is appended with no separator: query ""
			// and category 7 send "categoryID:7".
			if (isStringValid(categoryId) && !searchResult.getSearchString().contains("categoryID"))
			{
				args.put(searchResult.getSearchString() + "categoryID:" + categoryId);
			}
			else
			{
				args.put(searchResult.getSearchString());
			}

			args.put(new JSONArray().put("com.bookpac.archive.search.sources.local.shop"));
			// Sorting always starts at offset 0; only searchFinished is updated on the result, and
			// the new hits go through addDocument on the same SearchResult.
			args.put(0);
			args.put(fetchSize > 0 ? fetchSize : DEFAULT_NUMBER_OF_RESULTS);
			args.put(sortCriteria);
			args.put(revert);
			args.put(new JSONArray());
			args.put(new JSONArray());
			final JSONObject options = new JSONObject();
			options.put("resultType", "Object");
			args.put(options);
			invocation.put("params", args);
			invocation.put("exclude", JSONFilteringUtility.includeOnlyAttributesForStoreDocumentList());

			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), "1.50", invocation);

			// getJSONObject makes a reply without a result object throw JSONException, which
			// becomes an IOException.
			final JSONObject myResult = new JSONObject(result).getJSONObject("result");
			searchResult.setSearchFinished(myResult.optBoolean("searchFinished", true));
			parseSearchResult(searchResult, myResult);
		}
		catch (final JSONException e)
		{
			this.m_connector.getLogger().error("Unable to sort the search", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Rejects null, the empty string and the text NULL in any letter case.
	 */
	private final boolean isStringValid(final String toVerify)
	{
		return toVerify != null && toVerify.length() > 0 && !toVerify.equalsIgnoreCase("NULL");
	}
}
