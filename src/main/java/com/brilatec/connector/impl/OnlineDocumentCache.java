/*
 * Keeps one shared, insertion-ordered map of up to 100 OnlineDocument objects keyed by document
 * ID, reached through getCache. When a put pushes the size past the limit, the entry added
 * earliest is evicted. Re-putting an existing key keeps its original position. Only getCache is
 * synchronized.
 */
package com.brilatec.connector.impl;

import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import java.util.LinkedHashMap;
import java.util.Map;

public class OnlineDocumentCache extends LinkedHashMap<String, OnlineDocument>
{
	private int m_max;

	private static final long serialVersionUID = 1L;

	private static OnlineDocumentCache m_cache;

	public static synchronized OnlineDocumentCache getCache()
	{
		if (m_cache == null)
			m_cache = new OnlineDocumentCache(100);
		return m_cache;
	}

	private OnlineDocumentCache(int max)
	{
		m_max = max;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > m_max;
	}

	public OnlineDocument getOnlineDocumentById(String id)
	{
		return get(id);
	}

	public void addOnlineDocument(OnlineDocument document)
	{
		put(document.getDocumentID(), document);
	}

	public void invalidateDocument(Document doc)
	{
		remove(doc.getDocumentID());
	}

	public void invalidateDocument(String id)
	{
		remove(id);
	}

	public void invalidateAllDocuments()
	{
		clear();
	}
}
