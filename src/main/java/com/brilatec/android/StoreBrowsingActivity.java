/*
 * Shows the documents of one store category as a paged list that the user can re-sort. onCreate
 * reads the category id and title from the launching intent. The overridden retrieveDocuments
 * first loads the category through the store service; later calls fetch again through the held
 * SearchResult, which carries the offset, sort criteria and category id. Picking a sort menu item
 * sets mCriteria and re-sorts the held result on a background task, then replaces the shown
 * documents in place. Tapping a document opens the book info screen with request code 2, whose
 * result can close this activity as well.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.brilatec.android.documents.DocumentListActivity;
import com.brilatec.android.documents.DocumentListAdapter;
import com.brilatec.android.library.BookInfoIntentHelper;
import com.brilatec.android.marker.Sortable;
import com.brilatec.connector.SearchResult;
import com.brilatec.connector.SearchResult.Criteria;
import com.brilatec.entities.Document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StoreBrowsingActivity extends DocumentListActivity implements
        Sortable {

    /**
     * Null until the first retrieveDocuments call, and again after onDestroy; it holds the paging
     * state used by later loads and by sorting.
     */
    private SearchResult searchResult;
    private TxtrApplication application;
    /**
     * Stays -1 until a sort item is picked, so onPrepareOptionsMenu finds no matching item to
     * check.
     */
    private int currentSortId = -1;
    private ActionBar mActionBar;
    

    private String categoryId;
    /**
     * Null until the user sorts; it is reapplied to the SearchResult before each later fetch so
     * that further pages keep the chosen order.
     */
    Criteria mCriteria;


    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title may be absent; setActionBar then falls back to the generic browse-categories
        // string.
        String title = getIntent().getStringExtra("category.title");
        setActionBar(title);

        categoryId = getIntent().getStringExtra("category.id");
        // Inflated once here and attached to the list in setFooter.
        listViewFooter = getLayoutInflater().inflate(R.layout.loadingview,
                null);
        application = (TxtrApplication) getApplication();
        application.addStoreActivity(this);
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setActionBar(String title) {
        // getActionBar can return null, in which case the title and the up navigation are both
        // left unset.
        mActionBar =  getActionBar();
        if (mActionBar != null) {
            if (title != null) {
                setTitle(title);
            } else {
                setTitle(R.string.browseCategories);
            }
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one onDocumentClick uses for the book info screen.
        switch (requestCode) {
        case 2:
            // Passes RESULT_FINISHED or RESULT_CANCELED back to the launching screen and closes
            // this one; any other result code keeps it open.
            if (resultCode == RESULT_FINISHED) {
                setResult(RESULT_FINISHED);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        searchResult = null;
        super.onDestroy();
    }

    /**
     * The footer is added as not selectable, so tapping the loading row does not count as a list
     * click.
     */
    @Override
    protected void setFooter() {
        ((ListView) getListView()).addFooterView(listViewFooter, null, false);
    }

    @Override
    protected List<Document> retrieveDocuments() throws IOException {

        userService.detectAndSetUserNature();

        ArrayList<Document> documents = null;

        // First load: the SearchResult comes straight from the category query.
        if (searchResult == null) {
            this.searchResult = storeService
                    .getDocumentsFromCategory(this.categoryId);
            // No further loads when there is no result at all, or when the search has finished and
            // reports no more entries.
            noMoreResults = (searchResult == null || (searchResult.isSearchFinished() && !searchResult
                    .hasMore()));
            if (null == searchResult) {
                documents = new ArrayList<Document>();
            }else {
                documents = new ArrayList<Document>(searchResult.getResults());
            }
        } else {
            // Later loads only fetch while the offset is below the total; for example, offset 20
            // with 20 results in total returns an empty list.
            if (searchResult.getOffset() < searchResult
                    .getTotalNumberOfResults()) {
                searchResult.setSortCriteria(this.mCriteria);
                // Sets the offset to its current value, so it is left unchanged.
                searchResult.setOffset(searchResult.getOffset());
                searchResult.addCategoryID(this.categoryId);
                // fetch returns a new SearchResult that replaces the held one, so the next call
                // starts from its offset.
                searchResult = searchResult.fetch();
                ArrayList<Document> totalFetchedDocuments = new ArrayList<Document>(searchResult.getResults());
                documents = new ArrayList<Document>();
                for (int i = 0;i<totalFetchedDocuments.size();i++) {
                    documents.add(totalFetchedDocuments.get(i));
                    
                }
            } else {
                documents = new ArrayList<Document>();
            }
        }
        return documents;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    protected void onDocumentClick(Document clicked) {
        super.onDocumentClick(clicked);
        Intent showBookInfo = new Intent(
                "com.brilatec.android.intent.action.SHOW_BOOKINFO");
        // Limits the implicit action to this app's own package.
        showBookInfo.setPackage(getPackageName());
        BookInfoIntentHelper.enrichIntent(this, showBookInfo, clicked, localService);
        // Uses request code 2 so onActivityResult can react to the book info result.
        startActivityForResult(showBookInfo, 2);
        // Turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_storebrowsingactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();
        analyticsService.reportGeneralEvent("/category/" + categoryId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Marks the last chosen sort item as checked.
        MenuItem activeSortMenuItem = menu.findItem(currentSortId);
        if (activeSortMenuItem != null) {
            activeSortMenuItem.setChecked(true);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = super.onOptionsItemSelected(menuItem);
        // Sort group items and the search button are consumed here; any other item keeps the
        // result from super.
        if (menuItem.getGroupId() == R.id.menuGroupSort) {
            sortListBySortId(menuItem.getItemId());
            result = true;
        } else if (menuItem.getItemId() == R.id.titlebar_imagebutton_search) {
            onSearchRequested();
            result = true;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void sortListBySortId(int sortMenuItemId) {
        // Remembered so onPrepareOptionsMenu can check this item later.
        this.currentSortId = sortMenuItemId;

        // Any id that is not author, date or price falls back to title order.
        if (sortMenuItemId == R.id.menuItemSortByAuthor) {
            mCriteria = Criteria.AUTHOR;
        } else if (sortMenuItemId == R.id.menuItemSortByDate) {
            mCriteria = Criteria.DATE;
        } else if (sortMenuItemId == R.id.menuItemSortByPrice) {
            mCriteria = Criteria.PRICE;
        } else {
            mCriteria = Criteria.TITLE;
        }
        // Copied into a final local so the anonymous task sees the criteria chosen at this moment.
        final Criteria sortCriteria = mCriteria;
        new TxtrBaseAsyncTask<Void, Void, ArrayList<Document>>(){

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }
            
            @Override
            protected ArrayList<Document> performTaskInBackground(Void... params) 
                    throws Exception {
                ArrayList<Document> documents;
                // Sorts the held result in place for this category; without a result the task
                // returns an empty list.
                if (searchResult != null) {
                    searchResult.sort(sortCriteria, categoryId);
                    documents = new ArrayList<Document>();
                    documents.addAll(searchResult.getResults());
                } else {
                    documents = new ArrayList<Document>();
                }
                return documents;
            }
            
            @Override
            protected void continueOnPostExecute(ArrayList<Document> result) {
                dismissLoadingDialog();
                // Replaces the contents of the activity's documents list in place rather than
                // swapping the list, then tells the adapter, unless the activity is finishing.
                if (documents != null) {
                    documents.clear();
                    documents.addAll(result);   
                }
                DocumentListAdapter docListAdapter = (DocumentListAdapter) getListAdapter();
                if (docListAdapter != null && !context.isFinishing()) {
                    docListAdapter.notifyDataSetChanged();
                }
            }
            
            @Override
            protected void onError() {
                dismissLoadingDialog();
                Exception error = getError();
                // Forwards the task's exception to the activity's own error handling.
                StoreBrowsingActivity.this.onError(error);
            }
            
        }.execute();

    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search UI with no initial query and without global search.
        this.startSearch(null, false, null, false);
        return true;
    }

}
