/*
 * Shows a feed of items in a scrolling column grid and loads more pages as the user nears the
 * bottom. onActivityCreated links the adapter view and scroll view to each other, gives the
 * adapter the item list and registers a near-bottom listener. continueOnReady hands the adapter
 * the thumbnail cache service and starts the first fetch if the list is empty. Each fetch appends
 * up to 30 items and keeps the last item's ID, which the next fetch passes to ask for older items.
 * An empty page marks the end and hides the loading view. Clicking an item sends an intent with
 * that item's ID to open its details.
 */
package com.brilatec.android.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilatec.android.R;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.entities.feed.FeedItem;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends TxtrBaseDialogFragment {



    /**
     * Key under which the clicked item's ID is stored in the bundle sent to the details screen.
     */
    public static final String FEED_ID = "FEED_ID";
    /**
     * Static, so every instance shares it and the most recently created fragment overwrites it.
     */
    public static FragmentManager manager;
    final private String TAG = "FeedActivity";
    /**
     * Page size passed to both feed service calls.
     */
    private final int NUMBER_OF_FETCHED_ITEMS_PER_LOADING_CYCLE = 30;
    private FeedScrollView mFeedScrollView;
    private FeedScrollViewOnScrollListener mFeedScrollViewOnScrollListener;
    private FeedAdapterView mFeedAdapterView;
    private FeedBaseAdapter mFeedBaseAdapterExt;
    private Boolean isTablet = false;
    private List<FeedItem> mFeedItems = new ArrayList<FeedItem>();
    /**
     * ID of the last item of the most recent non-empty page, used as the cursor for the next fetch
     * of older items; null until the first page arrives.
     */
    private String mLastFeedItemID;

    /**
     * Set once a fetch returns no items, which stops further near-bottom fetches.
     */
    private boolean mNoMoreFeedItemsAvailable;
    /**
     * Latest fetch task, whose status the scroll listener checks before starting another one.
     */
    private FeedItemsFetchingAsyncTask mFeedItemsFetchingAsyncTask;
    private FeedDetailsDialogFragment feedDetails;
    private Intent lastFragmentIntent;

    private String selectedItem;
    private boolean selectedItemHasDocument;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() returns the layout from onCreateView, which runs before this callback.
        mFeedAdapterView = (FeedAdapterView) getView().findViewById(R.id.feedAdapterView);
        mFeedScrollView = (FeedScrollView) getView().findViewById(R.id.feedScrollView);
        // The links go both ways, and setFeedAdapterView also adds the loading view into the
        // scroll view's child, so both views must be found first.
        mFeedAdapterView.setFeedScrollView(mFeedScrollView);
        mFeedScrollView.setFeedAdapterView(mFeedAdapterView);

        mFeedScrollViewOnScrollListener = new FeedScrollViewOnScrollListener();
        mFeedScrollView.setOnScrollListener(mFeedScrollViewOnScrollListener);

        // The fetch task appends to mFeedItems and then notifies this adapter.
        mFeedBaseAdapterExt = new FeedBaseAdapterExt(context);
        mFeedBaseAdapterExt.setDataSource(mFeedItems);
        mFeedAdapterView.setAdapter(mFeedBaseAdapterExt);

        manager = getFragmentManager();    
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed_fragment, container, false);
    }

    /**
     * Adapter that also handles item clicks by opening the details screen for the clicked item.
     */
    public class FeedBaseAdapterExt extends FeedBaseAdapter implements
            View.OnClickListener {
        private Context context;

        public FeedBaseAdapterExt(Context context) {
            // The superclass receives the application context, while the field keeps the context
            // that was passed in.
            super(context.getApplicationContext());
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            // The clicked view's ID is used as the adapter position of its item.
            int item = v.getId();
            // The intent is also kept in lastFragmentIntent.
            final Intent intent = lastFragmentIntent = new Intent(
                    "com.brilatec.android.intent.action.SHOW_FEED_DETAILS");
            Bundle b = new Bundle();
            final String id = ((FeedItem) mFeedBaseAdapterExt.getItem(item))
                    .getID();
            b.putString(FEED_ID, id);
            intent.putExtra("feed.info.item", b);
            startFragment(intent, true);
        }
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();

        // The thumbnail cache service is assumed to be available here and not earlier, so the
        // adapter gets it at this point.
        mFeedBaseAdapterExt.setThumbnailCacheService(thumbnailCacheService);

        // Fetches only when nothing is loaded yet, so a second ready call does not reload items
        // that are already shown.
        if (mFeedItems.size() == 0) {
            mFeedItemsFetchingAsyncTask = new FeedItemsFetchingAsyncTask();
            // The empty string selects the first-page branch in performTaskInBackground.
            mFeedItemsFetchingAsyncTask.execute("");
        }
    }

    public class FeedItemsFetchingAsyncTask extends
            TxtrBaseAsyncTask<String, Void, List<FeedItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFeedScrollView.showLoadingView();
        }

        @Override
        protected List<FeedItem> performTaskInBackground(String... params) throws IOException {
            List<FeedItem> result = null;
            String lastFeedItemID;

            lastFeedItemID = params[0];

            // A null or empty cursor requests the newest items; otherwise it requests items older
            // than the given ID.
            if (lastFeedItemID == null || lastFeedItemID.length() == 0) {
                result = ((FeedActivity)getActivity()).getFeedService().getFeed(NUMBER_OF_FETCHED_ITEMS_PER_LOADING_CYCLE);
            } else {
                result = ((FeedActivity)getActivity()).getFeedService().getTimelineOlderThan(lastFeedItemID, NUMBER_OF_FETCHED_ITEMS_PER_LOADING_CYCLE);
            }

            return result;
        }

        @Override
        protected void continueOnPostExecute(List<FeedItem> newFeedItems) {
            // Drops the result if the task was cancelled or the context is finishing, so no views
            // are touched after that.
            if (isCancelled() || context.isFinishing()) {
                return;
            }

            if (newFeedItems.size() > 0) {
                for (int i = 0; i < newFeedItems.size(); i++) {
                    mFeedItems.add(newFeedItems.get(i));
                }
                // The last item of this page becomes the cursor; for example, a 30-item page
                // ending with ID "x" makes the next fetch ask for items older than "x".
                mLastFeedItemID = newFeedItems.get(newFeedItems.size() - 1).getID();
                // The loading view stays visible while more pages may follow.
                mFeedBaseAdapterExt.notifyDataSetChanged();
            } else {
                // An empty page is the only signal that the feed is exhausted.
                mNoMoreFeedItemsAvailable = true;
                mFeedScrollView.dismissLoadingView();
            }
        }

        @Override
        protected void onError() {
            Log.e(getActivity(), "FeedItemsFetchingAsyncTask: " + getError().getMessage(), getError());
        }
    }
    
    private class FeedScrollViewOnScrollListener implements FeedScrollView.OnScrollListener {
        @Override
        public void onScrollNearTheBottom() {
            // && binds tighter than ||, so a null task always starts a fetch; otherwise a fetch
            // starts only when the previous task is not running and more items may exist. This
            // guard matters because the scroll view calls back on every downward scroll step near
            // the bottom.
            if (mFeedItemsFetchingAsyncTask == null
                    || mFeedItemsFetchingAsyncTask.getStatus() != AsyncTask.Status.RUNNING && !mNoMoreFeedItemsAvailable) {
                mFeedItemsFetchingAsyncTask = new FeedItemsFetchingAsyncTask();
                mFeedItemsFetchingAsyncTask.execute(mLastFeedItemID);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the column count and width from resources, which can differ per configuration,
        // before the superclass handles the change.
        mFeedAdapterView.setNumColumns(getResources().getInteger(R.integer.feed_number_of_columns));
        mFeedAdapterView.setColumnWidth((int) getResources().getDimension(R.dimen.feed_column_width));
        super.onConfigurationChanged(newConfig);
    }
}
