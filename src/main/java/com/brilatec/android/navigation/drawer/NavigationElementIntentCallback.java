package com.brilatec.android.navigation.drawer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

/**
 * Re-usable implementation for our {@link Intent} based navigation scheme.
 */
@TargetApi(14)
public class NavigationElementIntentCallback implements Runnable {

    private Context mContext;
    private Intent mIntent;
    private boolean mIsActivity;

    /**
     * Instantiates a new {@link NavigationElementIntentCallback}.
     * 
     * @param context
     *            the context used to launch the intent
     * @param intent
     *            the intent to launch
     * @param isActivity
     *            <code>true</code> to start an activity, <code>false</code> to send a broadcast
     */
    public NavigationElementIntentCallback(Context context, Intent intent, boolean isActivity) {
        mContext = context;
        mIntent = intent;
        mIsActivity = isActivity;
    }

    @Override
    public void run() {
        // A null intent, which IntentBuilder produces for unsupported parameter combinations,
        // makes run a no-op.
        if (mContext != null && mIntent != null) {
            if (mIsActivity) {
                // When the context is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK on
                // the intent.
                mContext.startActivity(mIntent);
            } else {
                mContext.sendBroadcast(mIntent);
            }
        }
    }

    /**
     * Passing null turns later runs into no-ops.
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    /** @return the intent to be launched. */
    public Intent getIntent() {
        return mIntent;
    }
}
