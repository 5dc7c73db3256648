package com.brilatec.connector;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This manager provides methods for performing document related requests, such as accessing
 * user-specific document bookmarks, user-targeted ratings, annotations, openings...
 */
public interface DocumentManager {

	/**
	 * Requests permanent deletion of an online resource on connector server
	 * 
	 * @param doc
	 * @throws IOException
	 */
	public void deleteDocument(OnlineDocument doc) throws IOException;

	/**
	 * 
	 * @param docId
	 */
	public void deleteDocument(String docId) throws IOException;

    /**
     * @param isbn
     * @return the catalog document id associated to given ISBN notation
     * @throws IOException
     */
    public String getCatalogDocumentIdByIsbn(String isbn) throws IOException;

    /**
     * @return an object representation of requested resource Id according to manager
     * @throws IOException
     */
    public OnlineDocument getDocument(String docId) throws IOException;

	/**
	 * Retrieves server side documents that belong to some list
	 * 
	 * @param l
	 * @return Document list contained in the given Doc list
	 * @throws IOException if something goes wrong while communicating with the server
	 */
	public List<OnlineDocument> getDocumentsInList(DocumentList l) throws IOException;

	/**
	 * Retrieves server side documents that belong to some list
	 * 
	 * @param listId
	 * @return Document list contained in the given Doc listId
	 * @throws IOException if something goes wrong while communicating with the server
	 */
	public List<OnlineDocument> getDocumentsInList(String listId) throws IOException;

	/**
     * Retrieves related documents
     * 
     * @param doc
     * @return list of related documents
     * @throws IOException
     */
	public List<Document> getRelatedDocuments(OnlineDocument doc) throws IOException;

	/**
     * Retrieves limitted list of related documents
     * 
     * @param doc
     * @param maxNumberOfDocuments
     * @return list of related documents
     * @throws IOException
     */
	public List<Document> getRelatedDocuments(OnlineDocument doc, int maxNumberOfDocuments) throws IOException;

    /**
	 * Retrieves related documents
	 * 
	 * @param docId
	 * @return list of related documents
	 * @throws IOException
	 */
	public List<Document> getRelatedDocuments(String docId) throws IOException;

	/**
     * Retrieves limitted list of related documents
     * 
     * @param docId
     * @param maxNumberOfDocuments
     * @return list of related documents
     * @throws IOException
     */
	public List<Document> getRelatedDocuments(String docId, int maxNumberOfDocuments) throws IOException;

	/**
	 * Compares a given Document last viewed position with it's local counterpart to check if the
	 * server position is the latest
	 * 
	 * @param d
	 *            The local Document to check
	 * @return <b>true</b> if the server version is last viewed, <b>false</b> if the local version
	 *         is last viewed.
	 * @throws IOException
	 *             if something goes wrong while communicating with the server
	 */
	public boolean isServerUpdateToLastPosition(LocalDocument d) throws IOException;

	/**
	 * Uploads a document to the server using the associated content format.
	 * 
	 * @param uri
	 * @param doc
	 * @param format
	 * @return Server ID of uploaded document.
	 * @throws IOException
	 */
	public String uploadDocument(String uri, File doc, Document.Format format) throws IOException;

	/**
	 * Uploads a bookmark for a Document
	 * 
	 * @param d
	 * @param mark
	 * @return true if the result is SUCCESS, false otherwise.
	 */

	public boolean syncBookmark(LocalDocument d, String mark) throws IOException;

	/**
	 * 
	 * Synchronizes local state with remote host
	 * 
	 * @param docs
	 * @return boolean Returns true if the result of all the uploads is successful, false if one
	 *         fails.
	 * @throws IOException
	 */
	public boolean syncBookmarks(LocalDocument... docs) throws IOException;

	/**
	 * If this document has a last position, it will be uploaded to the server. Otherwise, the
	 * current FIRST page will be set as the last position.
	 * 
	 * @param d
	 * @return boolean Returns true if the result of upload is successful, false otherwise.
	 * @throws IOException
	 */
	public boolean syncLastPositionBookmark(LocalDocument d) throws IOException;

}
