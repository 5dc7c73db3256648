/*
 * Abstract list activity that shows documents supplied by a subclass's retrieveDocuments and loads
 * more as the user scrolls. fetchData loads the first list unless resuming; after that a scroll
 * listener starts ResultsFetchingAsyncTask near the end of the list, which appends results to the
 * shared documents list and notifies the adapter. An empty result hides and removes the footer and
 * sets noMoreResults, ending further loads. onPause cancels a running load and onDestroy stops
 * thumbnail fetching and detaches the adapter.
 */
package com.brilatec.android.documents;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.TxtrListActivity;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public abstract class DocumentListActivity extends TxtrListActivity {
    public static final String TAG = DocumentListActivity.class.getName();

    /**
     * Intent extra; when true, continueOnReady leaves the old adapter's thumbnail fetching
     * running.
     */
    public static final String EXTRA_USE_CACHED_DOCS = "useCachedDocs";

    /**
     * Shared list: replaced by fetchData, appended to by the paging task, displayed by the adapter
     * from createListAdapter.
     */
    protected List<Document> documents;

    /**
     * Null until the first scroll-state change.
     */
    public ResultsFetchingAsyncTask resultFetchingTask;

    /**
     * Set once a load returns no documents; the scroll listener then starts no further loads.
     */
    public boolean noMoreResults;

    private class DocumentsListOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {

            boolean shouldFetchPreview = false;
            // Near the end means fewer than 4 items past the last visible position; e.g. 20
            // documents with position 17 visible gives 3 < 4, so a load is due.
            if (documents != null && ((double) documents.size() - (double) getListView().getLastVisiblePosition()) < 4) {
                shouldFetchPreview = true;
            }

            // The very first scroll event always starts a load; later ones need no running task,
            // the end to be near and more results to exist.
            if (resultFetchingTask == null
                    || ((resultFetchingTask.getStatus() != AsyncTask.Status.RUNNING) && (shouldFetchPreview) && !noMoreResults)) {
                resultFetchingTask = new ResultsFetchingAsyncTask();
                resultFetchingTask.execute();
            }
        }

        @Override
        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        }

    }

    /**
     * Called by fetchData and by the paging task's background step; an empty list ends paging.
     */
    protected abstract List<Document> retrieveDocuments() throws IOException, TimeoutException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Footer this class shows while a load runs and removes once no results remain.
        listViewFooter = getLayoutInflater().inflate(R.layout.loadingview, null);
        DocumentsListOnScrollListener scrollListener = new DocumentsListOnScrollListener();
        if (getListView() != null) {
            getListView().setOnScrollListener(scrollListener);
        }
    }

    protected void onDocumentClick(Document document) {
        Log.i(context, "Selected document " + document.getTitle());
    }

    @Override
    protected ListAdapter createListAdapter() {
        CommonAbsAdapter<Document> result = new DocumentListAdapter(this, documents, localService, thumbnailCacheService,
                CommonAbsAdapter.StatusContent.PRICE);
        return result;
    }

    @Override
    protected void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions at or past the adapter count, such as a footer row, are ignored.
        if (position < getListAdapter().getCount()) {
            Object item = getListAdapter().getItem(position);
            if (item instanceof Document) {
                onDocumentClick((Document) item);
            }
        }
    }

    public class ResultsFetchingAsyncTask extends TxtrBaseAsyncTask<Void, Void, List<Document>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listViewFooter.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Document> performTaskInBackground(Void... params) throws IOException, TimeoutException {
            return retrieveDocuments();
        }

        @Override
        protected void continueOnPostExecute(List<Document> tmpDocuments) {
            // Results that arrive after cancellation or while the activity finishes are dropped.
            if (isCancelled() || isFinishing()) {
                return;
            }

            if (tmpDocuments.size() == 0) {
                listViewFooter.setVisibility(View.GONE);
                ((ListView) getListView()).removeFooterView(listViewFooter);
                noMoreResults = true;
            }
            // Documents are added to the list the adapter already holds, so notifying is enough to
            // show them.
            for (Document document : tmpDocuments) {
                documents.add(document);
            }
            DocumentListAdapter docListAdapter = (DocumentListAdapter) getListAdapter();

            if (docListAdapter != null && !context.isFinishing()) {
                docListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError() {
            Log.e(this, "ResultsFetchingTask: " + getError().getMessage(), getError());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // noMoreResults is unchanged by cancelling, so scrolling after resume can start a new
        // load.
        if (resultFetchingTask != null && resultFetchingTask.getStatus() == AsyncTask.Status.RUNNING) {
            resultFetchingTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Thumbnail fetching is stopped and the adapter emptied and detached before
        // super.onDestroy, so the list view no longer references it.
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof CommonAbsAdapter) {
            ((CommonAbsAdapter) listAdapter).stopThumbnailFetchingHandler();
            ((CommonAbsAdapter) listAdapter).clear();
        }
        if (listAdapter instanceof DocumentListAdapter && listView != null) {
            ((DocumentListAdapter) listAdapter).clear();
            listView.setAdapter(null);
            mAdapter = null;
            listView.removeAllViewsInLayout();
        }
        super.onDestroy();
    }


    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        // On resume the current documents are kept; otherwise the first result replaces the list.
        if (!isResuming()) {
            documents = retrieveDocuments();
        }
    }

    @Override
    public void continueOnReady() {
        // On a fresh load without the cached-docs extra, the old adapter's thumbnail fetching is
        // stopped before the base class continues.
        if (!isResuming() && !getIntent().getBooleanExtra(EXTRA_USE_CACHED_DOCS, false)) {
            ListAdapter oldAdapter = getListAdapter();
            if (oldAdapter != null && oldAdapter instanceof CommonAbsAdapter) {
                ((CommonAbsAdapter) oldAdapter).stopThumbnailFetchingHandler();
            }
        }
        super.continueOnReady();
    }
}
