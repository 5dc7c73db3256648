package com.brilatec.connector;

import java.io.IOException;

/**
 * This interface contains methods to search documents in the TXTR Common Cloud.
 */
public interface SearchManager {
    /**
     * Searches the Common Cloud Server for a document.
     * 
     * @param searchString
     *            The criteria to search with.
     * @return The associated search result.
     * @throws IOException
     *             if a server error occurred.
     */
    public SearchResult search(String searchString) throws IOException;

    
    /**
     * Retrieves documents from the Common Cloud Server for a specific categoryID.
     * 
     * @param categoryID
     * @return The associated search result.
     * @throws IOException
     */
    public SearchResult getDocumentsFromCategory(String categoryID) throws IOException;
    
    /**
     * Searches the Common Cloud Server for a document.
     * 
     * @param searchString
     *            The criteria to search with.
     * @param fetchSize
     *            The number of documents to fetch during {@link SearchResult#fetch()}.
     * @param categoryID
     *            The category ID.
     * @return The associated search result.
     * @throws IOException
     *             if a server error occurred.
     */
    public SearchResult search(String searchString, int fetchSize, String categoryID) throws IOException;

    /**
     * Searches the Common Cloud Server for the given search string within the given category ID. The search result can then be
     * fetched through the {@link SearchResult#fetch() fetch} command.
     * 
     * @param searchString
     *            The criteria to search with.
     * @param categoryID
     *            The category ID.
     * @return The associated search result.
     * @throws IOException
     *             if a server error occurred.
     */
    public SearchResult search(String searchString, String categoryID) throws IOException;

    /**
     * Sorts the search result with the help of the offset.
     * 
     * @param result
     *            The result to sort.
     * @param searchString
     *            The criteria to search for.
     * @param offset
     *            The offset to start with.
     * @param categoryID
     *            The category ID.
     * @param revert
     *            If the result should be sorted in reverse mode.
     * @param categoryID1
     *            The category ID.
     * @throws IOException
     */
    public void sort(SearchResult result, String searchString, int offset, String categoryID, boolean revert, String categoryID1) throws IOException;

    /**
     * Sorts the search result based on the criteria.
     * 
     * @param result
     *            The result to sort.
     * @param criteria
     *            The type of sorting criteria.
     * @param categoryID
     *            The category ID.
     * @param revert
     *            If the result should be sorted in reverse mode.
     * @param categoryID1
     *            The category ID.
     * @throws IOException
     */
    public void sort(SearchResult result, int criteria, String categoryID, boolean revert, String categoryID1) throws IOException;
}
