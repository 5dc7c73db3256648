package com.brilatec.connector;

import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.List;

/**
 * DocumentListManager interface, manages <code>DocumentList</code> that enclose a
 * <code>Document</code> instance
 */
public interface DocumentListManager {

    /**
     * Invalidates channels cache, insuring triggering of network pull of available parent channels
     */
    public void invalidateChannelCache();

    /**
     * Retrieves list of accessible channels as Channel objects from remote server. Return tentative
     * previously turned channel list, if it wasn't canceled by invalidation
     */
    List<Channel> getChannels() throws IOException;

    /**
     * Retrieves feeding channels available on provider host
     * 
     * @return instance -> Associated Channel
     * @throws IOException
     */
    public List<DocumentList> getCategories() throws IOException;

    /**
     * Retrieves channel instance of channelID string, along with its document and feeding parts
     * 
     * @param cID
     * @return Channel info for the given cID
     * @throws IOException
     */
    public Channel getChannel(String cID) throws IOException;

    /**
     * Retrieves description of inbox of current server's user.
     * 
     * @return incoming notebook list
     */
    DocumentList getInbox() throws IOException;

    /**
     * @return Retrieves current user notebook
     * @throws IOException
     */
    public List<DocumentList> getListsForUser() throws IOException;

    /**
     * Retrieves channel instance of channelID string, along with its document information
     * 
     * @param cID
     * @return single Channel for the given cID
     * @throws IOException
     */
    public Channel getSingleChannel(String cID) throws IOException;

    /**
     * Browses full hierarchy of sub categories having as root the provided id. It may be null if a
     * flat browsing of feeding categories is requested
     * 
     * @param catID
     * @return categories having for parent the given catID
     * @throws IOException
     */
    public List<DocumentList> getSubCategories(String catID) throws IOException;

    /**
     * Retrieves documents of given list
     * 
     * @param l
     * @return
     * @throws IOException
     */
    List<OnlineDocument> getDocumentsFromCategory(DocumentList l) throws IOException;

    /**
     * Retrieves documents of given list
     * 
     * @param l
     * @param start
     * @param count
     * @return
     * @throws IOException
     */
    List<OnlineDocument> getDocumentsFromCategory(DocumentList l, int start, int count) throws IOException;

    /**
     * Retrieves documents of given list, methods using string to reference the list id
     * 
     * @param listId
     * @return
     * @throws IOException
     */
    List<OnlineDocument> getDocumentsFromCategory(String listId) throws IOException;

    /**
     * Retrieves documents of given list, methods using string to reference the list id
     * 
     * @param listId
     * @param start
     * @param count
     * @return
     * @throws IOException
     */
    List<OnlineDocument> getDocumentsFromCategory(String listId, int start, int count) throws IOException;

    /**
     * Moves (copy) an existing document to a notebook as remote reference, by indicating document
     * id, new notebook id and insertion position. This should not be used, not mainstream feature
     * any longer.
     * 
     * @param list
     * @param document
     * @param position
     * @throws IOException
     * @return Document ID
     */
    @Deprecated
    String mergeDocumentIntoList(DocumentList list, Document document, int position) throws IOException;

    /**
     * Moves (copy) an existing document to a notebook as remote reference, by indicating document
     * id, new notebook id and insertion position. This should not be used, not mainstream feature
     * any longer.
     * 
     * @param listId
     * @param documentId
     * @param position
     * @return Document ID
     * @throws IOException
     */
    @Deprecated
    public String mergeDocumentIntoList(String listId, String documentId, int position) throws IOException;

    /**
     * Removes an existing document from a list
     * 
     * @param list
     * @param document
     * @return boolean
     * @throws IOException
     */
    @Deprecated
    public boolean removeDocumentFromList(DocumentList list, Document document) throws IOException;

    /**
     * Removes an existing document from a list. This should not be used, not mainstream feature any
     * longer.
     * 
     * @param listId
     * @param docId
     * @return boolean
     * @throws IOException
     */
    @Deprecated
    public boolean removeDocumentFromList(String listId, String docId) throws IOException;
}
