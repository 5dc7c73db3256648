/*
 * Shows the feed by placing a FeedFragment in the menu-drawer layout. It creates a FeedService in
 * onCreate and clears it in onDestroy, and code holding the activity reaches that service through
 * getFeedService. The activity finishes when a particular child result comes back.
 */
package com.brilatec.android.ui.feed;

import android.content.Intent;
import android.os.Bundle;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.services.feed.FeedService;
import com.brilatec.android.services.feed.FeedServiceImpl;

public class FeedActivity extends TxtrActivity {

    private final String TAG = FeedActivity.class.getSimpleName();

    private FeedService mFeedService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableInformationDialogs(true);

        setContentViewWithMenuDrawer(R.layout.feed_activity);

        FeedFragment feedFragment = new FeedFragment();

        startFragment(R.id.feed_fragment_container, feedFragment, savedInstanceState, false, false);
        // The service is created only after the fragment is started, so getFeedService returns
        // null before this line and after onDestroy.
        mFeedService = new FeedServiceImpl(getApplication());
    }

    @Override
    protected int getContentLayoutId() {
        return R.id.feed_fragment_container;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Finishes only for request code 63535 with result RESULT_FINISHED. Any other result leaves
        // the activity open.
        if( 63535 == requestCode && RESULT_FINISHED == resultCode ) {
            finish();
        }
    }

    /**
     * @return the feed service
     */
    public FeedService getFeedService() {
        return mFeedService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field means any call after destruction gets null rather than the old
        // service.
        mFeedService = null;
    }

}
