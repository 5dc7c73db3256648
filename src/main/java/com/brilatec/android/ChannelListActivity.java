/*
 * Shows one store channel's documents as a paged list, loading MAX_FETCH documents per request
 * from the store service starting at offset count. retrieveDocuments and the sort task share
 * count, totalDocs and mCriteria. Picking a sort menu entry sets the criteria, resets count to
 * zero and replaces the list with the first page fetched in the background. Clicking a document
 * opens the book info screen for a result, and a RESULT_FINISHED reply closes this activity with
 * the same result. The channel ID and title come from the launching intent's extras.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.brilatec.android.documents.DocumentListActivity;
import com.brilatec.android.documents.DocumentListAdapter;
import com.brilatec.android.library.BookInfoIntentHelper;
import com.brilatec.android.library.LibraryActivity;
import com.brilatec.android.marker.Sortable;
import com.brilatec.connector.Channel;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.Document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelListActivity extends DocumentListActivity implements Sortable {
    /**
     * Page size for each store request; a channel with 25 documents is loaded as pages of 10, 10
     * and 5.
     */
    private static final int MAX_FETCH = 10;

    /** The ID of the requested channel */
    private String channelId;
    /** The requested channel */
    protected Channel channel;
    /** The number of documents we have retrieved from the store */
    private int count;
    /** The last number of documents in the channel we retrieved */
    private int totalDocs;

    /** store currently set sort */
    private int currentSortId = -1;
    /**
     * Sort order passed to every page request; it stays null until a sort entry is picked.
     */
    SearchResult.Criteria mCriteria = null;

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent; a null name falls back to a fixed string resource as the
        // title in setActionBar.
        channelId = getIntent().getStringExtra("channel.id");
        final String channelName = getIntent().getStringExtra("channel.name");

        setActionBar(channelName);
    }

    @TargetApi(14)
    private void setActionBar(final String channelTitle) {
        final ActionBar mActionBar = getActionBar();
        // The title and up navigation are only set when an action bar exists.
        if (mActionBar != null) {

            if (channelTitle != null) {
                setTitle(channelTitle);
            } else {
                setTitle(R.string.featuredBooks);
            }

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();
        // The channel ID becomes part of the reported event path, for example /presentation/42 for
        // channel ID 42.
        analyticsService.reportGeneralEvent("/presentation/" + channelId);
    }

    @Override
    protected void setFooter() {
        final ListView lv = (ListView) this.getListView();
        // listViewFooter comes from the superclass, which is where this footer view is built.
        lv.addFooterView(listViewFooter);
    }

    @Override
    protected List<Document> retrieveDocuments() throws IOException {
        // The channel is reloaded on every page request, and totalDocs only ever grows, so a
        // channel that shrinks keeps its larger total.
        channel = storeService.getChannel(channelId);
        if (channel.getDocumentCount() > totalDocs) {
            totalDocs = channel.getDocumentCount();
        }
        List<Document> result;
        // Once count reaches totalDocs, an empty list is returned without a store call. Tracing 25
        // documents: count goes from 0 to 10 to 20 to 25, and the fourth call returns an empty
        // list.
        if (count < totalDocs) {
            result = new ArrayList<Document>();
            List<? extends Document> l = storeService.getDocumentsFromChannel(this.channelId, this.count, MAX_FETCH, mCriteria);
            result.addAll(l);
            count += result.size();
        } else {
            result = new ArrayList<Document>();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 60659: book info request, 2: book imported
        if (requestCode == LibraryActivity.REQUEST_CODE_BOOK_INFO) {
            // Only RESULT_FINISHED is handled: it is handed on to this activity's caller and this
            // screen closes, so the finish carries back to the caller.
            switch (resultCode) {
                case RESULT_FINISHED:
                    setResult(RESULT_FINISHED);
                    finish();
                    break;
            }
        }
    }

    @TargetApi(4)
    @Override
    protected void onDocumentClick(Document document) {
        super.onDocumentClick(document);

        final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
        // Restricting the intent to this package keeps the custom action from resolving to another
        // app's activity.
        intent.setPackage(this.getPackageName());
        BookInfoIntentHelper.enrichIntent(this, intent, document, localService);
        startActivityForResult(intent, LibraryActivity.REQUEST_CODE_BOOK_INFO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_storebrowsingactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        // currentSortId starts at -1, which matches no menu item, so findItem returns null and
        // nothing is checked until a sort is picked.
        final MenuItem currentItem = menu.findItem(currentSortId);
        if (currentItem != null) {
            currentItem.setChecked(true);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass handler runs first, and its result is kept unless the item is a sort
        // entry or the search button.
        boolean result = super.onOptionsItemSelected(item);
        if (item.getGroupId() == R.id.menuGroupSort) {
            this.sortListBySortId(item.getItemId());
            result = true;
        } else if (item.getItemId() == R.id.titlebar_imagebutton_search) {
            this.onSearchRequested();
            result = true;
        }
        return result;
    }

    /**
     * Sorts the list, by sort id. If the sort id is not known, sort by title
     *
     * @param itemId
     *            id of menu item
     */
    private void sortListBySortId(final int itemId) {
        // Unknown item IDs fall back to TITLE but are still stored as currentSortId for the check
        // mark.
        currentSortId = itemId;
        if (itemId == R.id.menuItemSortByAuthor) {
            mCriteria = SearchResult.Criteria.AUTHOR;
        } else if (itemId == R.id.menuItemSortByDate) {
            mCriteria = SearchResult.Criteria.DATE;
        } else if (itemId == R.id.menuItemSortByPrice) {
            mCriteria = SearchResult.Criteria.PRICE;
        } else {
            mCriteria = SearchResult.Criteria.TITLE;
        }
        // Resetting count makes the background fetch start at offset 0 with the new criteria.
        // totalDocs keeps its last value, so if it is still 0 the task returns an empty page.
        count = 0;
        final TxtrBaseAsyncTask<Void, Void, ArrayList<Document>> sortTask = new TxtrBaseAsyncTask<Void, Void, ArrayList<Document>>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected ArrayList<Document> performTaskInBackground(final Void... params) throws Exception {
                List<? extends Document> list;
                ArrayList<Document> result;
                if (count < totalDocs) {
                    result = new ArrayList<Document>();
                    list = storeService.getDocumentsFromChannel(channelId, count, MAX_FETCH, mCriteria);
                    result.addAll(list);
                    count += result.size();
                } else {
                    result = new ArrayList<Document>();
                }
                return result;
            }

            @Override
            protected void continueOnPostExecute(final ArrayList<Document> fetchedDocuments) {
                dismissLoadingDialog();
                // The old list is replaced rather than appended to, and noMoreResults is cleared
                // so further pages can load after the new first page.
                documents.clear();
                noMoreResults = false;
                documents.addAll(fetchedDocuments);
                final DocumentListAdapter docListAdapter = (DocumentListAdapter) getListAdapter();
                // The adapter is only notified while the activity is not finishing.
                if (docListAdapter != null && !context.isFinishing()) {
                    docListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onError() {
                dismissLoadingDialog();
                final Exception error = getError();
                ChannelListActivity.this.onError(error);
            }
        };
        sortTask.execute();
    }

    @Override
    public boolean onSearchRequested() {
        // Starts a local search, not a global one, with no initial query, no preselection and no
        // app data.
        startSearch(null, false, null, false);
        return true;
    }

}
