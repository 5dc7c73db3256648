/*
 * Wraps the server's list, category, document and channel calls behind DocumentListManager. Each
 * remote method builds a JSON object with a "method" name and a positional "params" array, always
 * starting with a session token. It posts that object through TXTRServer.post to the connector's
 * endpoint. Array or object "result" entries become DocumentList objects via listFromJSON, or
 * TxtrDocument objects for category contents. A JSONException is rethrown as IOException carrying
 * only its message. Reads fall back to an anonymous token when no user is logged in, while list
 * edits send the current token as is. Channels live in a lazily filled list that
 * invalidateChannelCache drops.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Channel;
import com.brilatec.connector.DocumentList;
import com.brilatec.connector.DocumentListManager;
import com.brilatec.connector.JSONFilteringUtility;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListManagerImpl implements DocumentListManager
{
	protected List<DocumentList> m_categories;

	/**
	 * Channel cache shared by getChannels, getChannel and getSingleChannel: null means not loaded
	 * yet, and retrieveChannels or getSingleChannel create it on first use.
	 */
	protected List<Channel> m_channels;

	/**
	 * Source of the session token, current user, endpoint, logger, configuration and
	 * authentication manager for every call in this class.
	 */
	protected TxtrConnector m_connector;

	protected List<DocumentList> m_rootCategories;

	public ListManagerImpl(final TxtrConnector connector)
	{
		super();
		this.m_connector = connector;
	}

	/**
	 * Builds a DocumentList from one server entry; globalID, ID and name are required and throw
	 * JSONException when absent, while owner defaults to an empty string. Size prefers subtreeSize
	 * and uses size only when subtreeSize is missing or zero: {subtreeSize:0, size:12} gives 12,
	 * {subtreeSize:5, size:12} gives 5, and neither present gives 0 because the -1 default is
	 * never copied.
	 */
	private static DocumentList listFromJSON(final JSONObject list) throws JSONException
	{
		final String global = list.getString("globalID");
		final String id = list.getString("ID");
		int size = list.optInt("subtreeSize", 0);
		if (size == 0)
		{
			final int s = list.optInt("size", -1);
			if (s != -1)
			{
				size = s;
			}
		}
		final String name = list.getString("name");
		final String owner = list.optString("owner", "");
		return new DocumentList(global, id, owner, name, size);
	}

	/**
	 * Get lists of the current user (if any)
	 * 
	 * @return the lists of the current user
	 * @throws IOException
	 */
	@Override
	public List<DocumentList> getListsForUser() throws IOException
	{
		final List<DocumentList> list = new ArrayList<DocumentList>();

		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSListMgmt.getListsForUser");
			final JSONArray args = new JSONArray();
			// Parameters are positional, so the token must come before the user; no anonymous
			// fallback is made here, so a null token is sent as is.
			args.put(this.m_connector.getCurrentUserToken());
			args.put(this.m_connector.getCurrentUser());
			invocation.put("params", args);

			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
			final JSONObject res = new JSONObject(result);
			final JSONArray resultArray = res.optJSONArray("result");
			// A missing or non-array result yields an empty list rather than an error.
			if (resultArray != null)
			{
				for (int i = 0; i < resultArray.length(); i++)
				{
					final JSONObject myList = resultArray.getJSONObject(i);
					list.add(ListManagerImpl.listFromJSON(myList));
				}
			}

		}
		catch (final JSONException e)
		{
			// Logged here with its stack trace because the IOException thrown next keeps only the
			// message.
			this.m_connector.getLogger().error("Cannot get list for the current user", e);
			throw new IOException(e.getMessage());
		}
		return list;
	}

	/**
	 * Merge a document to a list at the given position.
	 * 
	 * @param list
	 * @param document
	 * @param addAt
	 *            The position in the list
	 * @throws IOException
	 */
	@Override
	public String mergeDocumentIntoList(final DocumentList list, final Document document, final int addAt)
			throws IOException
	{
		// On success the caller's Document takes the id the server used for it in the list, so
		// later calls with that Document refer to the merged copy; a null return leaves the
		// document unchanged.
		final String newId = mergeDocumentIntoList(list.getID(), document.getDocumentID(), addAt);
		if (newId != null)
		{
			document.setDocumentId(newId);
		}
		return newId;
	}

	/**
	 * Merge a document to a list at the given position.
	 * 
	 * @param listId
	 *            the id of the list
	 * @param documentID
	 *            the id of the document
	 * @param addAt
	 *            The position in the list
	 * @throws IOException
	 */
	@Override
	public String mergeDocumentIntoList(final String listId, final String documentID, final int addAt)
			throws IOException
	{
		// Stays null unless the server reports SUCCESS, which is how both overloads signal a
		// failed merge.
		String mapping = null;
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSListMgmt.mergeDocumentsIntoList");
			final JSONArray args = new JSONArray();
			args.put(this.m_connector.getCurrentUserToken());
			args.put(listId);
			final JSONArray docs = new JSONArray();
			// The server call takes an array of documents; a single id is wrapped in a one-element
			// array, followed by the insert position.
			docs.put(documentID);
			args.put(docs);
			args.put(addAt);
			invocation.put("params", args);
			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
			// The reply nests two result objects: the outer one holds a status object whose name
			// is checked, plus a mergeableDocuments map from submitted id to resulting id. A
			// missing outer or status object throws JSONException, surfacing as IOException.
			final JSONObject ir = new JSONObject(result).getJSONObject("result");
			final String r = ir.getJSONObject("result").optString("name");
			if (r.equalsIgnoreCase("SUCCESS"))
			{
				// When the map has no entry for the id, the submitted id is kept:
				// mergeableDocuments {} for id D1 returns D1.
				mapping = ir.getJSONObject("mergeableDocuments").optString(documentID, null);
				if (mapping == null)
				{
					mapping = documentID;
				}
			}
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return mapping;
	}

	/**
	 * Remove a document from a list
	 * 
	 * @param list
	 * @param document
	 * @throws IOException
	 */
	@Override
	public boolean removeDocumentFromList(final DocumentList list, final Document document) throws IOException
	{
		return removeDocumentFromList(list.getID(), document.getDocumentID());
	}

	/**
	 * Remove a document from a list
	 * 
	 * @param listId
	 * @param documentID
	 * @throws IOException
	 */
	@Override
	public boolean removeDocumentFromList(final String listId, final String documentID) throws IOException
	{
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSListMgmt.removeDocumentsFromList");
			final JSONArray args = new JSONArray();
			args.put(this.m_connector.getCurrentUserToken());
			args.put(listId);
			final JSONArray docs = new JSONArray();
			docs.put(documentID);
			args.put(docs);
			invocation.put("params", args);
			// The reply body is ignored, so the method returns true whenever building and posting
			// the request throw nothing.
			TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return true;
	}

	/**
	 * Fetches the catalog's root categories; includeSubcategory goes as the second parameter, and
	 * the third is always 1.
	 */
	protected List<DocumentList> getCategories(final int includeSubcategory) throws IOException
	{
		String token = this.m_connector.getCurrentUserToken();
		// Catalog reads work without a login by obtaining an anonymous token instead.
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		final List<DocumentList> list = new ArrayList<DocumentList>();
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSContentCategoryMgmt.getCatalogContentCategoryRootsForUser");
			final JSONArray args = new JSONArray();
			args.put(token);
			args.put(includeSubcategory);
			args.put(1);
			invocation.put("params", args);
			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
			final JSONObject res = new JSONObject(result);
			final JSONArray resultArray = res.optJSONArray("result");
			if (resultArray != null)
			{
				for (int i = 0; i < resultArray.length(); i++)
				{
					final JSONObject myList = resultArray.getJSONObject(i);
					list.add(ListManagerImpl.listFromJSON(myList));
				}
			}
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return list;
	}

	@Override
	public List<DocumentList> getCategories() throws IOException
	{
		// Passes 0 as the includeSubcategory value.
		return getCategories(0);
	}

	@Override
	public List<DocumentList> getSubCategories(final String contentCategoryId) throws IOException
	{
		String token = this.m_connector.getCurrentUserToken();
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		final List<DocumentList> list = new ArrayList<DocumentList>();
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSContentCategoryMgmt.getChildren");
			final JSONArray args = new JSONArray();
			args.put(token);
			// Requests the children of one category; the three numbers after the id are the same
			// on every call.
			args.put(contentCategoryId);
			args.put(1);
			args.put(0);
			args.put(-1);
			invocation.put("params", args);
			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
			final JSONObject res = new JSONObject(result);
			final JSONArray resultArray = res.optJSONArray("result");
			if (resultArray != null)
			{
				for (int i = 0; i < resultArray.length(); i++)
				{
					final JSONObject myList = resultArray.getJSONObject(i);
					list.add(ListManagerImpl.listFromJSON(myList));
				}
			}
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return list;
	}

	@Override
	public DocumentList getInbox() throws IOException
	{
		String token = this.m_connector.getCurrentUserToken();
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		DocumentList list = null;
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSListMgmt.getSpecialList");
			final JSONArray args = new JSONArray();
			args.put(token);
			// The inbox is requested by the special-list name INBOX, and the reply is a single
			// object, not an array.
			args.put("INBOX");
			args.put(0);
			args.put(0);
			invocation.put("params", args);
			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation);
			final JSONObject res = new JSONObject(result);
			final JSONObject resultObject = res.optJSONObject("result");
			list = ListManagerImpl.listFromJSON(resultObject);
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return list;
	}

	@Override
	public List<OnlineDocument> getDocumentsFromCategory(final DocumentList category) throws IOException
	{
		return getDocumentsFromCategory(category.getID());
	}

	@Override
	public List<OnlineDocument> getDocumentsFromCategory(final String categoryId) throws IOException
	{
		// Default page is the first 30 documents of the category.
		return getDocumentsFromCategory(categoryId, 0, 30);
	}

	@Override
	public List<OnlineDocument> getDocumentsFromCategory(final String categoryId, final int offset, final int count)
			throws IOException
	{

		String token = this.m_connector.getCurrentUserToken();
		if (token == null)
		{
			token = this.m_connector.getAuthentificationManager().authenticateAnonymous();
		}
		final List<OnlineDocument> docs = new ArrayList<OnlineDocument>();
		try
		{
			final JSONObject invocation = new JSONObject();
			invocation.put("method", "WSDocMgmt.getDocumentsInContentCategory");
			final JSONArray args = new JSONArray();
			args.put(token);
			args.put(categoryId);
			args.put(true);
			args.put("");
			args.put(false);
			args.put(offset);
			args.put(count);
			invocation.put("params", args);
			// This call passes the attribute filter from JSONFilteringUtility as its own argument
			// to post; SearchManagerImpl puts the same filter under an "exclude" key instead.
			final String result = TXTRServer.post(this.m_connector, this.m_connector.getServerEndpoint(), invocation,
					JSONFilteringUtility.includeOnlyAttributesForStoreDocumentList());
			final JSONObject res = new JSONObject(result);
			final JSONArray resultArray = res.optJSONArray("result");
			if (resultArray != null)
			{
				for (int i = 0; i < resultArray.length(); i++)
				{
					// Each entry becomes a TxtrDocument bound to this connector, with true as the
					// third argument, the same way search results are built.
					docs.add(new TxtrDocument(this.m_connector, resultArray.getJSONObject(i), true));
				}
			}
		}
		catch (final JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		return docs;
	}

	@Override
	public List<OnlineDocument> getDocumentsFromCategory(final DocumentList list, final int offset, final int count)
			throws IOException
	{
		return getDocumentsFromCategory(list.getID(), offset, count);
	}

	@Override
	public List<Channel> getChannels() throws IOException
	{
		// First call builds the list from configuration; later calls return the same list until
		// invalidateChannelCache.
		if (this.m_channels == null)
		{
			retrieveChannels();
		}
		return this.m_channels;
	}

	@Override
	public Channel getChannel(final String id) throws IOException
	{
		if (this.m_channels == null)
		{
			retrieveChannels();
		}

		if (this.m_channels != null)
		{
			for (final Channel channel : this.m_channels)
			{
				// A channel matches by id or by name and the first match in list order wins; null
				// comes back when nothing matches, and a null id throws NullPointerException once
				// the list is non-empty.
				if (id.equals(channel.getId()) || id.equals(channel.getName()))
				{
					return channel;
				}
			}
		}
		return null;
	}

	@Override
	public void invalidateChannelCache()
	{
		// Forces the next getChannels or getChannel to rebuild from configuration, which also
		// discards channels added through getSingleChannel.
		this.m_channels = null;
	}

	/**
	 * Gets a channel with the given ID, creating and caching it if it is not known yet
	 * 
	 * @param id
	 * @return the channel
	 * @throws IOException
	 */
	@Override
	public Channel getSingleChannel(final String id) throws IOException
	{
		// An empty list is created here instead of loading configuration, so after this call
		// getChannels returns only channels added here until invalidateChannelCache is called.
		if (this.m_channels == null)
		{
			this.m_channels = new ArrayList<Channel>();
		}
		for (final Channel ch : this.m_channels)
		{
			// Matches by id only, unlike getChannel, which also accepts a name.
			if (ch.getId().equals(id))
			{
				return ch;
			}
		}
		// Appending the new channel means repeated calls with the same id return the same
		// instance.
		final String affiliate = (String) this.m_connector.getConfiguration().get("affiliate.id");
		final Channel newChannel = new ChannelImpl(this.m_connector, affiliate, id);
		this.m_channels.add(newChannel);
		return newChannel;
	}

	private void retrieveChannels() throws IOException
	{
		final String affiliate = (String) this.m_connector.getConfiguration().get("affiliate.id");
		final List<String> presentations = (List<String>) this.m_connector.getConfiguration().get("presentation.ids");
		// The list is assigned before filling, so getChannels returns it once the loop ends. One
		// ChannelImpl is created per presentation id, each with the same affiliate.
		this.m_channels = new ArrayList<Channel>();
		this.m_connector.getLogger().info(
				"Configure channels with affiliate id : " + affiliate + " and presentations : " + presentations);
		for (final String p : presentations)
		{
			this.m_channels.add(new ChannelImpl(this.m_connector, affiliate, p));
		}
	}
}
