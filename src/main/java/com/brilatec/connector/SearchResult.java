package com.brilatec.connector;

import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.List;

/**
 * Result representation of a search.
 */
public interface SearchResult {
    /**
     * setSortCriteria stores the Criteria that getSortCriteria returns.
     * getAssociatedIdOfSortCriteria and getRevert are looked up per Criteria.
     */
    public static enum Criteria {
    AUTHOR,
    TITLE,
    PRICE,
    DATE
    };
    /**
     * @return the total number of results within a search result
     */
    public int getTotalNumberOfResults();
    /**
     * @param totalNumberOfResults the total number of results
     */
    public void setTotalNumberOfResults(int totalNumberOfResults);
    public void addDocument(OnlineDocument doc);
    public void addCategoryID(String categoryID);
    public boolean hasMore();
    public void setHasMore(boolean hasMore);
    public List<OnlineDocument> getResults();
    public int getFetchSize();
    public int getAvailableNumberOfResults();
    public void setAvailableNumberOfResults(int number);
    public int getNumberOfResults();    
    public String getSearchString();
    public boolean isSearchFinished();
    public void setSearchFinished(boolean searchFinished);
    public int getOffset();
    public void setOffset(int offset);
    public String getAssociatedIdOfSortCriteria(Criteria criteria);
    public boolean getRevert(Criteria criteria);
    public void setSortCriteria(Criteria searchCriteria);
    public Criteria getSortCriteria();
    public boolean searchExpired();
    public void setSearchExpired(boolean valid);
    
    public void sort(Criteria criteria) throws IOException;
    public void sort(Criteria criteria, String categoryID) throws IOException;
    /**
     * Fetching goes to the server and so can throw IOException. getFetchSize gives the number of
     * documents requested per fetch.
     */
    public SearchResult fetch() throws IOException;
}
