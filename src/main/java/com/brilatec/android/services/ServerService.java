package com.brilatec.android.services;

import com.brilatec.connector.DocumentList;
import com.brilatec.entities.Document;

import java.io.IOException;
import java.util.List;

/**
 * Inbox and user-created lists on the server, with a cache managed through fillCache and
 * invalidateCache.
 */
public interface ServerService {

	/**
	 * Get list of all documents in inbox.
	 * 
	 * @return
	 * @throws IOException
	 */
	public abstract List<Document> getDocumentsFromInbox() throws IOException;

	/**
	 * Get all inbox and user created lists.
	 * 
	 * @return
	 * @throws IOException
	 */
	public abstract List<DocumentList> getLists() throws IOException;

	/**
	 * Get list of all documents in a particular user created list.
	 * 
	 * @param listId
	 * @return
	 * @throws IOException
	 */
	public abstract List<Document> getDocumentsFromList(String listId)
			throws IOException;

	public abstract void fillCache();

	/**
	 * isForce selects forced invalidation.
	 */
	public abstract void invalidateCache(boolean isForce);

	/**
	 * Get list of all documents in the given list.
	 * 
	 * @return
	 * @throws IOException
	 */
	public abstract List<Document> getDocumentsFromList(DocumentList docList)
			throws IOException;

	/**
	 * Declares no checked exception, so upload failures cannot reach the caller as IOException.
	 */
	public abstract void uploadDocument(String path, Document.Format format);

}
