/*
 * Scroll container for the feed that reports each scroll offset and direction, and signals when
 * the user scrolls down to within 2000 pixels of the end. Before a configuration change it records
 * the scroll position as a percentage. A listener it installs on the adapter view then restores
 * that percentage after the orientation changes. It also owns a loading view, which it appends to
 * its LinearLayout child and which callers show or hide.
 */
package com.brilatec.android.ui.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilatec.android.R;

public class FeedScrollView extends ScrollView {

    public static final int SCROLL_DIRECTION_UP = 1;
    public static final int SCROLL_DIRECTION_DOWN = 2;
    private final String TAG = "FeedScrollView";
    /**
     * Remaining scroll distance in pixels below which a downward scroll counts as near the bottom.
     */
    private final int SCROLL_NEAR_BOTTOM_TRIGGER_DY = 2000;
    private Context mContext;
    private FeedScrollViewListener mFeedScrollViewListener;
    private OnScrollListener mOnScrollListener;
    private View mLoadingView;
    /**
     * Scroll position as a percentage from 0 to 100, saved before the last configuration change.
     */
    private int mPreviousScrollRatio = 0;

    public FeedScrollView(Context context) {
        super(context);
        mContext = context;
    }

    public FeedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FeedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        if (mFeedScrollViewListener != null) {
            // An unchanged y is reported as upward.
            mFeedScrollViewListener.onScrollChanged(y, y > oldY ? SCROLL_DIRECTION_DOWN : SCROLL_DIRECTION_UP);
        }

        // Fires on every downward scroll step inside the zone, not once. For example, with a range
        // of 5000 and y of 3200 the remaining 1800 is under 2000, so each further step down calls
        // the listener again.
        if (mOnScrollListener != null && getScrollRange() - y < SCROLL_NEAR_BOTTOM_TRIGGER_DY) {
            if (y > oldY) {
                mOnScrollListener.onScrollNearTheBottom();
            }
        }
        super.onScrollChanged(x, y, oldX, oldY);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Requests a new layout when the vertical scroll hits a limit, the top or the end of the
        // range.
        if (clampedY || scrollY == 0 || scrollY == getScrollRange()) {
            requestLayout();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Must be captured before the superclass applies the new configuration, while the old
        // layout still sets the range.
        mPreviousScrollRatio = getScrollRatio();
        super.onConfigurationChanged(newConfig);
    }

    public int getScrollRange() {
        // Child height minus the inner viewport height, floored at 0. For example, a 3000 px child
        // in a 1000 px view with 20 px padding top and bottom gives 3000 - 960 = 2040. Requires a
        // child at index 0.
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public int getScrollRatio() {
        // Integer percentage of the range; scrollY 1020 of a 2040 range gives 50. A zero range
        // gives 0, which avoids dividing by zero.
        return getScrollRange() != 0 ? getScrollY() * 100 / getScrollRange() : 0;
    }

    public void setFeedAdapterView(final FeedAdapterView feedAdapterView) {

        feedAdapterView.setFeedAdapterViewListener(new FeedAdapterView.FeedAdapterViewListener() {

            @Override
            public void onScreenOrientationChanged() {
                int feedRecyclerViewHeight = feedAdapterView.getMeasuredHeight();
                int feedScrollViewHeight = FeedScrollView.this.getMeasuredHeight();
                // Applies the saved percentage to the new measured heights; with a ratio of 50, an
                // adapter view 4000 px high and a scroll view 1000 px high, this scrolls to 1500.
                int scrollY = mPreviousScrollRatio * (feedRecyclerViewHeight - feedScrollViewHeight) / 100;
                FeedScrollView.this.scrollTo(0, scrollY);
            }
        });

        // Child 0 must already be a LinearLayout; the loading view is added after its existing
        // content so it sits at the end of the feed.
        mLoadingView = LayoutInflater.from(mContext).inflate(R.layout.feed_loading_view, null);
        LinearLayout ll = (LinearLayout)this.getChildAt(0);
        ll.addView(mLoadingView);
    }

    public void setFeedScrollViewListener(FeedScrollViewListener feedScrollViewListener) {
        mFeedScrollViewListener = feedScrollViewListener;
    }

    public int getPreviousScrollRatio() {
        return mPreviousScrollRatio;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    public void setLoadingView(View mLoadingView) {
        this.mLoadingView = mLoadingView;
    }

    public void showLoadingView() {
        // Does nothing before setFeedAdapterView has created the loading view.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void dismissLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public interface FeedScrollViewListener {
        public void onScrollChanged(int offset, int direction);
    }

    public interface OnScrollListener {
        public void onScrollNearTheBottom();
    }
}
