/*
 * Runs a store search and lists its documents, taking the query from a search intent or saved
 * state, or otherwise reusing the application's last search result. retrieveDocuments either runs
 * a new search through the server connector or fetches the next page of the current result, and
 * stores each result back on the application. Choosing a sort option stores a criteria value and
 * re-sorts the current result in a background task. The activity registers itself with the
 * application as both a search and a store activity, so that older searches are finished and a
 * result from the book info screen can close the whole store stack.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.documents.DocumentListActivity;
import com.brilatec.android.documents.DocumentListAdapter;
import com.brilatec.android.library.BookInfoIntentHelper;
import com.brilatec.android.marker.Sortable;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.connector.SearchManager;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.Document;

import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StoreSearchActivity extends DocumentListActivity implements Sortable {

	private static final int REQUEST_CODE_SHOW_BOOK_INFO = 1;
	/**
	 * Sort order chosen from the menu; it stays null until the user sorts, and then it is sent
	 * with new searches and page fetches.
	 */
	SearchResult.Criteria mCriteria;

	private String query;
	private SearchResult searchResult;
	private String newQuery;
	private TxtrApplication application;
	private View noResultView;
	private int currentSortId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBar();
		noResultView = getLayoutInflater().inflate(R.layout.noresults_entry, null);
		noResultView.setVisibility(View.GONE);
		// Only the query string is restored, not searchResult, so a recreated activity runs the
		// search again.
		if (savedInstanceState != null) {
			query = savedInstanceState.getString("query");
		} 
		else {
			Intent queryIntent = getIntent();
			String queryAction = queryIntent.getAction();
			if(Intent.ACTION_SEARCH.equals(queryAction) || "com.brilatec.android.intent.action.START_PREDEF_SEARCH".equals(queryAction)){
				newQuery = queryIntent.getStringExtra("query");
				if(query == null  || !query.equals(newQuery)){
					 query = newQuery;
				}
			} else {
				TxtrApplication app = (TxtrApplication) getApplication();
				searchResult = app.getLastSearchResult();
			}
		}
		// This must run before this activity is added to the search list, or it would finish
		// itself.
		finishOtherSearches();
		application = (TxtrApplication) getApplication();
		application.addStoreActivity(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setActionBar() {
		final ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		setTitle(R.string.pageTitleSearch);
	}

	@Override
	public void onResume() {
		// The loading dialog is shown before super.onResume.
		showLoadingDialog();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling only a running task stops the background fetch from delivering results after
		// the activity has gone to the background.
		if(resultFetchingTask != null && resultFetchingTask.getStatus() == AsyncTask.Status.RUNNING) {
			resultFetchingTask.cancel(true);
		}
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		// newQuery is cleared after the first report, so each new search query is reported only
		// once.
		if((newQuery != null)) {
			analyticsService.reportGeneralEvent("/store/search/" + newQuery);
		}
		newQuery = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SHOW_BOOK_INFO:
			// Result code 2 from the book info screen closes every registered store activity,
			// including this one.
			if (resultCode == 2) {
				application.finishStoreActivities();
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (query != null) {
			outState.putString("query", query);
		}
	}

	@Override
	protected void onListItemClick(AbsListView l, View v, int position, long id) {
		final Document doc = (Document) getListAdapter().getItem(position);
		Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
		intent.setPackage(getPackageName());
		BookInfoIntentHelper.enrichIntent(this, intent, doc, localService);
		startActivityForResult(intent, REQUEST_CODE_SHOW_BOOK_INFO);
	}

	@Override
	protected List<Document> retrieveDocuments() throws IOException {
		// With no result yet, the first page comes from a fresh search. Later calls fetch more
		// only while the offset is below the total; for example, offset 20 of 20 total returns an
		// empty list.
		if (searchResult == null) {
			searchResult = search(query);
			if(searchResult != null) {
				((TxtrApplication)getApplication()).setLastSearchResult(searchResult);
				return new ArrayList<Document>(searchResult.getResults());
			}
		} else if(searchResult.getOffset() < searchResult.getTotalNumberOfResults()) {
			// The current sort criteria are applied to the result before the next page is fetched.
			searchResult.setSortCriteria(mCriteria);
			searchResult = searchResult.fetch();
			((TxtrApplication)getApplication()).setLastSearchResult(searchResult);
			ArrayList<Document> totalFetchedDocuments = new ArrayList<Document>(searchResult.getResults());
			ArrayList<Document> fetchedDocuments = new ArrayList<Document>();			
			for(int i = 0; i < totalFetchedDocuments.size(); i++){					
				fetchedDocuments.add(totalFetchedDocuments.get(i));
			}			
			return fetchedDocuments;
		}
		// This is also reached when the search returns null.
		return new ArrayList<Document>();
	}

	public SearchResult search(String query) throws IOException {
		SearchManager searchManager = ServerConnector.getConnector(this).getSearchManager();
		// The criteria are sent by their string form; without them the plain search overload is
		// used.
		if(mCriteria != null){
			return searchManager.search(query, mCriteria.toString());	
		}
		else
			return searchManager.search(query);
	}

	@Override
	protected void updateViews() {
		super.updateViews();
		if (query == null) {
			// With no query to run, the system search UI is opened.
			onSearchRequested();
		}
		// With zero results, the loading footer is swapped for the visible no-results footer. With
		// a positive count, the no-results footer is removed. A null result leaves both footers as
		// they are.
		if(searchResult != null && searchResult.getNumberOfResults() == 0) {
			((ListView)getListView()).removeFooterView(listViewFooter);
			noResultView.setVisibility(View.VISIBLE);
		} else if(searchResult != null && searchResult.getNumberOfResults() > 0) {
			((ListView)getListView()).removeFooterView(noResultView);
			noResultView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_storebrowsingactivity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result =  super.onPrepareOptionsMenu(menu);
		// currentSortId starts at -1, so findItem returns null and no item is checked until the
		// user sorts.
		MenuItem currentItem = menu.findItem(currentSortId);
		if(currentItem != null){
			currentItem.setChecked(true);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		if(item.getGroupId() == R.id.menuGroupSort){
			sortListBySortId(item.getItemId());
			result = true;
		}else if(item.getItemId() == R.id.titlebar_imagebutton_search){
			onSearchRequested();
			result = true;
		}
		return result;
	}

	private void sortListBySortId(int itemId) {

		currentSortId = itemId;

		// Any item id other than author, date or price falls back to title order.
		if(itemId==R.id.menuItemSortByAuthor){ 
			mCriteria = SearchResult.Criteria.AUTHOR;
		}else if(itemId==R.id.menuItemSortByDate){
			mCriteria = SearchResult.Criteria.DATE;
		}else if(itemId==R.id.menuItemSortByPrice){
			mCriteria = SearchResult.Criteria.PRICE;
		}else {
			mCriteria = SearchResult.Criteria.TITLE;
		}	

		// The criteria are copied to a final local so that the background task sorts by the value
		// chosen for this click.
		final SearchResult.Criteria sortCriteria = mCriteria;

		new TxtrBaseAsyncTask<Void, Void, ArrayList<Document>>(){

			@Override
			protected void onPreExecute() {
				showLoadingDialog();
			}

			@Override
			protected ArrayList<Document>  performTaskInBackground(Void... params)
					throws IOException {
				ArrayList<Document> documents = null;
				// With no result loaded, the list is cleared to empty.
				if(searchResult != null) {
					searchResult.sort(sortCriteria);	
					documents = new ArrayList<Document>();
					documents.addAll(searchResult.getResults());
				}
				else{	
					documents = new ArrayList<Document>();				
				}

				return documents;
			}

			@Override
			protected void continueOnPostExecute(ArrayList<Document>  fetchedDocuments) {
				dismissLoadingDialog();
				// The shared documents list is refilled in place, and the adapter is notified only
				// if the activity is not finishing.
				documents.clear();
				documents.addAll(fetchedDocuments);
				DocumentListAdapter docListAdapter = (DocumentListAdapter) getListAdapter();
				if (docListAdapter != null && !context.isFinishing()) {
					docListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onError() {
				dismissLoadingDialog();
				// Only IOExceptions produce a toast; other errors just dismiss the dialog.
				if (getError() instanceof IOException) {
					ToastHelper.showErrorToast(context, "Error during sorting: " + getError().getMessage());
				}
			}
		}.execute();
	}

	@Override
	public boolean onSearchRequested() {
		boolean started = false;
		boolean connected = ConnectivityHelper.getInstance().isConnected(this);
		// When offline, a toast is shown and false is returned instead of opening search.
		if(!connected) {
			ToastHelper.showErrorToast(this, getString(R.string.messageSearchRequiresConnectivity));
		} else {
			startSearch(null, false, null, false);
			started = true;
		}
		return started;
	}

	private void finishOtherSearches() {
		TxtrApplication app = (TxtrApplication) getApplication();
		app.finishSearchActivities();
		app.addSearchActivity(this);
	}
	
	@Override
	protected void setFooter() {
		((ListView)getListView()).addFooterView(listViewFooter, null, false);
		((ListView)getListView()).addFooterView(noResultView, null, false);
	}
}
