package com.brilatec.connector.impl;

import com.brilatec.connector.SearchManager;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for search results.
 */
public class SearchResultImpl implements SearchResult {

  private String categoryId = "";
  
  /**
   * The result list.
   */
  private List<OnlineDocument> mResults = new ArrayList<OnlineDocument>();
  
  /**
   * The search manager used to perform the search.
   */
  private final SearchManager mManager;
  
  /**
   * The search string associated with this result.
   */
  private final String mSearchString;

  /**
   * The fetch size of this result.
   */
  private final int mFetchSize;

  /**
   * The attribute mapping
   */
  private final Map<String, String> mMapping;

  /**
   * The session token.
   */
  private final String mToken;

  /**
   * The available number of results.
   */
  private int mAvailableNumberOfResults;

  /**
   * The total number of results
   */
  private int mTotalNumberOfResults;

  /**
   * The state of this result.
   */
  private boolean mSearchFinished;
  
  /**
   * The state of this result.
   */
  private boolean mSearchExpired;

  /**
   * Whether more results are available.
   */
  private boolean mHasMore;

  /**
   * The offset.
   */
  private int mOffset;

  /**
   * The search criteria.
   */
  private Criteria mSearchCriteria;

  /**
   * Creates a new {@link SearchResultImpl} with given fetch size.
   * 
   * @param manager
   *          The manager of this result. Must not be null!
   * @param searchString
   *          The search string.
   * @param fetchSize
   *          The fetch size.
   * @param mapping
   *          The mapping of this result.
   * @param token
   *          The session token.
   */
  public SearchResultImpl(final SearchManager manager, final String searchString, final int fetchSize,
      final Map<String, String> mapping, final String token) {
    mManager = manager;
    mSearchString = searchString;
    mFetchSize = fetchSize;
    mMapping = mapping;
    mToken = token;
  }

  /**
   * Creates a new {@link SearchResultImpl} with default fetch size.
   * 
   * @param manager
   *          The manager of this result. Must not be null!
   * @param searchString
   *          The search string.
   * @param mapping
   *          The mapping of this result.
   * @param token
   *          The session token.
   */
  public SearchResultImpl(final SearchManager manager, final String searchString,
      final Map<String, String> mapping, final String token) {
    mManager = manager;
    mSearchString = searchString;
    mFetchSize = 15;
    mMapping = mapping;
    mToken = token;
  }

  /**
   * @see SearchResult#fetch()
   */
  public synchronized SearchResult fetch() throws IOException {
    return fetch(mOffset, mSearchCriteria);
  }

  /**
   * @see SearchResult#sort(Criteria)
   */
  public void sort(final Criteria criteria) throws IOException {
    mResults.clear();
    mSearchFinished = false;
    mManager.sort(this, mFetchSize, getAssociatedIdOfSortCriteria(criteria), getRevert(criteria),
        mToken);
  }

  /**
   * Fetches results starting at the given offset, sorted by the given criteria.
   */
  public synchronized SearchResult fetch(final int offset, final Criteria criteria) throws IOException {
    return mManager.search(this.getSearchString(), offset, getAssociatedIdOfSortCriteria(criteria));
  }

  /**
   * @see SearchResult#sort(Criteria, String)
   */
  public void sort(final Criteria criteria, final String id) throws IOException {
    mResults.clear();
    mSearchFinished = false;
    mManager.sort(this, id, mFetchSize, getAssociatedIdOfSortCriteria(criteria), getRevert(criteria),
        mToken);
  }

  /**
   * @see SearchResult#getSearchString()
   */
  public String getSearchString() {
    String s = null;
    if (categoryId.equals("")) {
      s= mSearchString;
    } else {
      if (mSearchString.contains("categoryID")) {
        s= mSearchString;
      } else {
        s=mSearchString + "categoryID:" + categoryId;
        categoryId = "";
      }
    }
    return s;
  }

  /**
   * @param id
   *          The category id to append to the next search string.
   */
  public void addCategoryID(final String id) {
    categoryId = id;
  }

  /**
   * @see SearchResult#getNumberOfResults()
   */
  public synchronized int getNumberOfResults() {
    return mResults.size();
  }

  /**
   * @see SearchResult#isSearchFinished()
   */
  public synchronized boolean isSearchFinished() {
    return mSearchFinished;
  }

  /**
   * @see SearchResult#setSearchFinished(boolean)
   */
  public synchronized void setSearchFinished(final boolean searchFinished) {
    mSearchFinished = searchFinished;
  }

  /**
   * @see SearchResult#hasMore()
   */
  public synchronized boolean hasMore() {
    return mHasMore;
  }

  /**
   * @see SearchResult#setHasMore(boolean)
   */
  public synchronized void setHasMore(final boolean more) {
    mHasMore = more;

  }

  /**
   * @see SearchResult#setSearchExpired(boolean)
   */
  public synchronized void setSearchExpired(final boolean expired) {
    mSearchExpired = expired;
  }

  /**
   * @see SearchResult#searchExpired()
   */
  public synchronized boolean searchExpired() {
    return mSearchExpired;
  }

  /**
   * @see SearchResult#getResults()
   */
  public synchronized List<OnlineDocument> getResults() {
    return new ArrayList<OnlineDocument>(mResults);
  }

  /**
   * @param results
   *          The result list to set.
   */
  public synchronized void setResults(final List<OnlineDocument> results) {
    mResults = results;
  }

  /**
   * @see SearchResult#addDocument(OnlineDocument)
   */
  public synchronized void addDocument(final OnlineDocument doc) {
    mResults.add(doc);
  }

  /**
   * @see SearchResult#getAssociatedIdOfSortCriteria(Criteria)
   */
  public String getAssociatedIdOfSortCriteria(final Criteria c) {
    String v = null;
    if (c != null) {
      switch (c) {
      case AUTHOR:
        v = mMapping.get("author");
        break;
      case TITLE:
        v = mMapping.get("title");
        break;
      case DATE:
        v = mMapping.get("publication_date");
        break;
      case PRICE:
        v = mMapping.get("price");
        break;
      default:
        v = null;
        break;
      }
    }
    return v;
  }

  /**
   * @see SearchResult#getRevert(Criteria)
   */
  public boolean getRevert(final Criteria c) {
    return Criteria.DATE.equals(c);
  }

  /**
   * @see SearchResult#setAvailableNumberOfResults(int)
   */
  public void setAvailableNumberOfResults(final int availableNumberOfResults) {
    this.mAvailableNumberOfResults = availableNumberOfResults;
  }

  /**
   * @see SearchResult#getAvailableNumberOfResults()
   */
  public int getAvailableNumberOfResults() {
    return mAvailableNumberOfResults;
  }

  /**
   * @see SearchResult#setTotalNumberOfResults(int)
   */
  public void setTotalNumberOfResults(final int totalNumberOfResults) {
    this.mTotalNumberOfResults = totalNumberOfResults;
  }

  /**
   * @see SearchResult#getTotalNumberOfResults()
   */
  public int getTotalNumberOfResults() {
    return mTotalNumberOfResults;
  }

  /**
   * @see SearchResult#getFetchSize()
   */
  public int getFetchSize() {
    return mFetchSize;
  }

  /**
   * @see SearchResult#getOffset()
   */
  public int getOffset() {
    return mOffset;
  }

  /**
   * @see SearchResult#setOffset(int)
   */
  public void setOffset(final int offset) {
    this.mOffset = offset;
  }

  /**
   * @see SearchResult#getSortCriteria()
   */
  public Criteria getSortCriteria() {
    return mSearchCriteria;
  }

  /**
   * @see SearchResult#setSortCriteria(Criteria)
   */
  public void setSortCriteria(final Criteria searchCriteria) {
    this.mSearchCriteria = searchCriteria;
  }
}
