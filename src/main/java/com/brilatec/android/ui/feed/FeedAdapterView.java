/*
 * Lays out adapter items in a staggered multi-column grid and attaches only the items near the
 * visible part of a linked FeedScrollView. During measuring, each item is measured once at the
 * column width and given a fixed rectangle at the bottom of the shortest column, and the view's
 * height becomes the tallest column. During layout, the current scroll position picks a window of
 * rectangles; items entering it are added, reusing queued views, and items leaving it are removed
 * and queued. The flags mDataSetChanged, mIsViewBeingReseted and mOrientationChanged decide which
 * of these steps onMeasure repeats, and onLayout clears them. setAdapter and setFeedScrollView
 * must be called before the first layout, because onLayout reads the scroll view on its first
 * pass.
 */
package com.brilatec.android.ui.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brilatec.android.base.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class FeedAdapterView extends AdapterView<FeedBaseAdapter> {

    /**
     * Stretch modes are applied in determineColumns: NO_STRETCH keeps the requested width and
     * spacing and splits the leftover width into a left offset. The other two modes hand the
     * leftover width to the columns or to the gaps. AUTO_FIT is a value for the column count, not
     * a stretch mode.
     */
    public static final int NO_STRETCH = 0;
    public static final int STRETCH_BY_SPACING_WIDTH = 1;
    public static final int STRETCH_BY_COLUMN_WIDTH = 2;
    public static final int AUTO_FIT = -1;

    private final String                   TAG                         = FeedAdapterView.class.getSimpleName();
    /**
     * Requested values from attributes or setters; they take effect only on the next pass that
     * runs determineColumns.
     */
    private int                            mRequestedColumnWidth;
    private int                            mRequestedNumColumns;
    private int                            mRequestedHorizontalSpacing;
    private int                            mRequestedVerticalSpacing;
    private int                            mStretchMode;
    /**
     * Effective values computed by determineColumns from the requested ones and the available
     * width.
     */
    private int                            mColumnWidth;
    private int                            mNumColumns;
    private int                            mHorizontalSpacing;
    /**
     * Left offset added before the first column in placeChildren; only the NO_STRETCH branch
     * assigns it, so the other modes keep the value from an earlier pass, which is 0 at first.
     */
    private int                            mLateralVerticalSpacing;
    private FeedBaseAdapter                mAdapter;
    /**
     * Starts true, so the first onMeasure computes columns, measures items and places them.
     */
    private boolean                        mDataSetChanged             = true;
    private boolean                        mOrientationChanged;
    private boolean                        mIsViewBeingReseted         = true;
    private Context                        mContext;
    /**
     * Held weakly; onLayout reads it on reset and orientation passes to get the viewport height
     * and the saved scroll ratio.
     */
    private WeakReference<FeedScrollView>  mFeedScrollView;
    /**
     * Adapter positions of the first and last attached items, both inclusive; the Previous fields
     * keep the range from the last pass so the fill and remove steps can work on the difference.
     */
    private int                            mFirstChildInLayout         = 0;
    private int                            mPreviousFirstChildInLayout = 0;
    private int                            mLastChildInLayout          = 0;
    private int                            mPreviousLastChildInLayout  = 0;
    private int                            mScrollYTop                 = 0;
    // scroll direction: 1 = scrolled up, 2 = scrolled down
    private int                            mScrollDirection            = 2;
    /**
     * Indexed by adapter position: the rectangle each item is placed at, its measured height, and
     * whether its view is currently attached.
     */
    private ArrayList<Rect>                mChildViewsRects            = new ArrayList<Rect>();
    private ArrayList<Integer>             mChildViewsHeights          = new ArrayList<Integer>();
    /**
     * Running bottom of each column, including the vertical spacing after its last item; the
     * largest value gives the measured height.
     */
    private ArrayList<Integer>             mColumnHeights;
    /**
     * Widens the visible window in determineVisibleChildren so items just outside the viewport are
     * already attached.
     */
    private int                            mMaxChildViewHeight         = 0;
    private ArrayList<Boolean>             mChildsAddedToLayout        = new ArrayList<Boolean>();
    private int                            mFeedScrollViewHeight       = 0;
    /**
     * Views removed while scrolling, handed back to the adapter as convertView in addChildView.
     */
    private Queue<View>                    mRecycledViews              = new LinkedList<View>();
    private FeedAdapterViewListener        mFeedAdapterViewListener;

    public interface FeedAdapterViewListener {
        void onScreenOrientationChanged();
    }

    public void setFeedAdapterViewListener(final FeedAdapterViewListener feedAdapterViewListener) {
        mFeedAdapterViewListener = feedAdapterViewListener;
    }

    public FeedAdapterView(final Context context, final AttributeSet attrs) {
        this(context, attrs, com.brilatec.android.R.style.FeedAdapterViewDefaultStyle);
    }

    public FeedAdapterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeedAdapterView, defStyle, 0);

        // Styleable values are read by index, with these defaults: column count 1, column width 0,
        // both spacings 0 and NO_STRETCH.
        int hSpacing = a.getDimensionPixelOffset(3, 0);
        setHorizontalSpacing(hSpacing);

        int vSpacing = a.getDimensionPixelOffset(2, 0);
        setVerticalSpacing(vSpacing);

        int stretchMode = a.getInt(4, NO_STRETCH);
        // A negative stretch mode is ignored and the current mode is kept.
        if (stretchMode >= NO_STRETCH) {
            setStretchMode(stretchMode);
        }

        int columnWidth = a.getDimensionPixelOffset(1, 0);
        // A zero column width from attributes leaves the requested width unchanged.
        if (columnWidth > 0) {
            setColumnWidth(columnWidth);
        }

        int numColumns = a.getInt(0, 1);
        setNumColumns(numColumns);
        a.recycle();
    }

    /**
     * Sets the data behind this FeedAdapterView.
     */
    @Override
    public void setAdapter(final FeedBaseAdapter adapter) {
        mAdapter = adapter;
        // When data changes, only positions beyond those already placed are measured and placed on
        // the next pass, so existing rectangles stay fixed.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mDataSetChanged = true;
                requestLayout();
            }
        });
        mDataSetChanged = true;
    }

    @Override
    public FeedBaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setSelection(final int position) {
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    // registers this view as the scroll listener of the given FeedScrollView so that it can
    // measure and layout its children while scrolling
    public void setFeedScrollView(final FeedScrollView feedScrollView) {
        // A listener is installed on the scroll view so each scroll change triggers a fresh layout
        // pass.
        mFeedScrollView = new WeakReference<FeedScrollView>(feedScrollView);
        feedScrollView.setFeedScrollViewListener(new FeedScrollView.FeedScrollViewListener() {

            @Override
            public void onScrollChanged(final int scrollY, final int direction) {
                FeedAdapterView.this.onScrollChanged(scrollY, direction);
            }
        });
    }

    public int getVerticalSpacing() {
        return mRequestedVerticalSpacing;
    }

    public void setVerticalSpacing(final int mVerticalSpacing) {
        mRequestedVerticalSpacing = mVerticalSpacing;
    }

    public int getHorizontalSpacing() {
        return mRequestedHorizontalSpacing;
    }

    public void setHorizontalSpacing(final int mHorizontalSpacing) {
        mRequestedHorizontalSpacing = mHorizontalSpacing;
    }

    public int getColumnWidth() {
        return mRequestedColumnWidth;
    }

    public void setColumnWidth(final int mColumnWidth) {
        mRequestedColumnWidth = mColumnWidth;
    }

    public int getNumColumns() {
        return mRequestedNumColumns;
    }

    public void setNumColumns(final int mNumColumns) {
        mRequestedNumColumns = mNumColumns;
    }

    public int getStretchMode() {
        return mStretchMode;
    }

    public void setStretchMode(final int mStretchMode) {
        this.mStretchMode = mStretchMode;
    }

    private int getColumnHeight(final int column) {
        return mColumnHeights.get(column);
    }

    private void setColumnHeight(final int column, final int height) {
        mColumnHeights.set(column, height);
    }

    private int getShortestColumnIndex() {
        // Holds the smallest column height, not an index, until indexOf turns it into one.
        int index = Integer.MAX_VALUE;
        for (final int columnHeight : mColumnHeights) {
            if (columnHeight < index) {
                index = columnHeight;
            }
        }

        // indexOf returns the first match, so ties go to the leftmost column; heights [120, 80,
        // 80] give 1.
        return mColumnHeights.indexOf(index);
    }

    /**
     * Called to determine the size requirements for this view and all of its children.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childWidth = widthSize - this.getPaddingLeft() - this.getPaddingRight();

        // Rectangles and attach flags are cleared so placeChildren starts over at position 0 with
        // the new column geometry.
        if (mIsViewBeingReseted || mOrientationChanged) {
            determineColumns(childWidth);
            mChildViewsRects.clear();
            mChildsAddedToLayout.clear();
        }

        // After a plain reset the stored heights are reused, so items are placed again without
        // being measured again.
        if (mDataSetChanged || mOrientationChanged) {
            measureChildren();
        }

        if (mDataSetChanged || mIsViewBeingReseted || mOrientationChanged) {
            placeChildren();
        }

        int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
        // Scroll passes skip all three steps above and only report the same height again; the
        // column heights must already exist, which the first pass ensures.
        heightSize = Collections.max(mColumnHeights) + paddingVertical;

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Called by a parent to set the size and position of this view.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // set mScrollYTop value
        if (mOrientationChanged || mIsViewBeingReseted) {
            // Initial scrollY position
            mFeedScrollViewHeight = mFeedScrollView.get().getHeight();
            // A zero viewport height, for example before the scroll view has been laid out, falls
            // back to the display height.
            if (mFeedScrollViewHeight == 0) {
                mFeedScrollViewHeight = getDisplayMetrics().heightPixels;
            }

            // The stored ratio is treated as a percentage of the scrollable range: content 5000,
            // viewport 1000 and ratio 25 give (4000 × 25) / 100 = 1000. Multiplying before
            // dividing keeps integer precision.
            mScrollYTop = ((this.getHeight() - mFeedScrollViewHeight) * mFeedScrollView.get().getPreviousScrollRatio())
                    / 100;
        }

        // The visible range must be computed before layoutChildren, which adds and removes views
        // from the old and new ranges.
        determineVisibleChildren();
        layoutChildren();

        // Listeners are told only after the children for the new orientation have been attached.
        if (mOrientationChanged) {
            mOrientationChanged = false;
            if (mFeedAdapterViewListener != null) {
                mFeedAdapterViewListener.onScreenOrientationChanged();
            }
        }

        // Clearing the flags here makes later scroll-driven passes reuse the stored rectangles.
        mIsViewBeingReseted = false;
        mDataSetChanged = false;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        // The reset runs first, and the flag is set after the superclass call; any configuration
        // change, not only rotation, takes this path.
        resetView();
        super.onConfigurationChanged(newConfig);
        mOrientationChanged = true;
    }

    // called when the user scrolls the FeedScrollView
    private void onScrollChanged(final int scrollY, final int direction) {
        // Only the position and direction are stored; onLayout does the work.
        mScrollYTop = scrollY;
        mScrollDirection = direction;

        requestLayout();

    }

    /**
     * Determines the number of columns, the column width and the spacing between columns for the available width,
     * and resets the column heights.
     * 
     * @return true if the requested columns did not fit into the available width.
     */
    private boolean determineColumns(final int availableSpace) {
        int requestedHorizontalSpacing = mRequestedHorizontalSpacing;
        int stretchMode = mStretchMode;
        int requestedColumnWidth = mRequestedColumnWidth;
        boolean didNotInitiallyFit = false;

        if (mRequestedNumColumns == AUTO_FIT) {
            if (requestedColumnWidth > 0) {
                // Client told us to pick the number of columns
                mNumColumns = (availableSpace + requestedHorizontalSpacing)
                        / (requestedColumnWidth + requestedHorizontalSpacing);
            } else {
                // Just make up a number if we don't have enough info
                mNumColumns = 1;
            }
        } else {
            // We picked the columns
            mNumColumns = mRequestedNumColumns;
        }

        // A fixed count of zero or less, or an AUTO_FIT result of zero, still gives one column.
        if (mNumColumns <= 0) {
            mNumColumns = 1;
        }

        switch (stretchMode) {
            case NO_STRETCH:
                // Nobody stretches
                mColumnWidth = requestedColumnWidth;
                mHorizontalSpacing = requestedHorizontalSpacing;

                // With 3 columns of 300 and spacing 20 in 1000 pixels, 1000 − 900 − 40 = 60 is
                // left, so the grid starts 30 pixels in.
                int legacyLeft = availableSpace - mNumColumns * requestedColumnWidth
                        - (mNumColumns - 1) * requestedHorizontalSpacing;
                mLateralVerticalSpacing = legacyLeft / 2;
                break;

            default:
                int colWidth = 0;
                // A negative leftover shrinks the columns or the spacing below the requested
                // values.
                int spaceLeftOver = availableSpace - mNumColumns * requestedColumnWidth
                        - (mNumColumns - 1) * requestedHorizontalSpacing;

                if (spaceLeftOver < 0) {
                    didNotInitiallyFit = true;
                }

                switch (stretchMode) {
                    case STRETCH_BY_COLUMN_WIDTH:
                        // Stretch the size of each column to fill in the available space
                        colWidth = (spaceLeftOver / mNumColumns) + requestedColumnWidth;
                        // Leftover 60 over 3 columns adds 20 to each, giving 320; the remainder of
                        // integer division goes unused.
                        mColumnWidth = colWidth;
                        mHorizontalSpacing = requestedHorizontalSpacing;
                        break;
                    case STRETCH_BY_SPACING_WIDTH:
                        // Stretch the spacing between columns to fill in the available space

                        colWidth = requestedColumnWidth;
                        mColumnWidth = colWidth;

                        // With several columns the leftover is split into columns + 1 shares: 60 /
                        // 4 = 15, so the spacing becomes 35. A single column takes the whole
                        // leftover.
                        if (mNumColumns > 1) {
                            mHorizontalSpacing = (spaceLeftOver / (mNumColumns + 1)) + requestedHorizontalSpacing;
                        } else {
                            mHorizontalSpacing = requestedHorizontalSpacing + spaceLeftOver;
                        }
                }
        }

        // Every column starts at height 0, so placement restarts from the top.
        mColumnHeights = new ArrayList<Integer>(mNumColumns);
        for (int i = 0; i < mNumColumns; i++) {
            mColumnHeights.add(0);
        }

        return didNotInitiallyFit;
    }

    private void measureChildren() {
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();

        // Measuring starts at the first position without a rectangle, so an append measures only
        // the new items.
        for (int i = mChildViewsRects.size(); i < count; i++) {
            View child = mAdapter.getView(i, null, this);

            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Items get the exact column width and any height they need; that height fixes the
            // item's rectangle until the next reset.
            child.measure(MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));

            int height = child.getMeasuredHeight();
            // Inserting at i keeps heights aligned with adapter positions while the list grows in
            // step with the rectangles.
            mChildViewsHeights.add(i, height);

            // save the height value of the tallest view in order to keep the scrollView
            // from jumping up when the user begins scrolling up
            if (mMaxChildViewHeight < height) {
                mMaxChildViewHeight = height;
            }
        }
    }

    private void placeChildren() {
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();

        for (int i = mChildViewsRects.size(); i < count; i++) {

            // Each item goes to the currently shortest column, which gives the staggered layout.
            int index = getShortestColumnIndex();

            // Example: padding 0, offset 30, width 300, spacing 20 and column 2 give 30 + 600 + 40
            // = 670.
            int x = getPaddingLeft() + mLateralVerticalSpacing + ((mColumnWidth) * index) + mHorizontalSpacing * index;
            int y = getColumnHeight(index);
            // The first mNumColumns items start the columns while all heights are equal, so only
            // they add the top padding; later items inherit it through the column heights.
            if (i < mNumColumns) {
                y += this.getPaddingTop();
            }
            Rect rect = new Rect(x, y, x + mColumnWidth, y + mChildViewsHeights.get(i));
            mChildViewsRects.add(i, rect);
            mChildsAddedToLayout.add(i, false);
            // The next item in this column starts one vertical spacing below this one.
            setColumnHeight(index, rect.bottom + getVerticalSpacing());
        }
    }

    private void determineVisibleChildren() {

        if (mChildViewsRects.size() > 0) { // only when children have already been placed
            int startY;
            int endY;

            // When scrolling down, the window reaches half the tallest item past each edge of the
            // viewport; when scrolling up, it reaches a full tallest item above and stops at the
            // bottom edge. Example: top 1000, viewport 800, tallest 400 and scrolling down give
            // 800 to 2000.
            if (mScrollDirection == 2) {
                startY = mScrollYTop - mMaxChildViewHeight / 2;
            } else {
                startY = mScrollYTop - mMaxChildViewHeight;
            }

            if (mScrollDirection == 2) {
                endY = mScrollYTop + mFeedScrollViewHeight + mMaxChildViewHeight / 2;
            } else {
                endY = mScrollYTop + mFeedScrollViewHeight;
            }

            int count = (mAdapter == null) ? 0 : mAdapter.getCount();

            // These defaults stand when the scan ends without finding an edge: first 0, last the
            // final adapter position.
            int firstChildInLayout = 0;
            int lastChildInLayout = count - 1;

            // The old range is saved before it is overwritten, for fillUp, fillDown and
            // removeNonvisibleChildViews.
            mPreviousLastChildInLayout = mLastChildInLayout;
            mPreviousFirstChildInLayout = mFirstChildInLayout;

            if (mScrollDirection == 2) {
                boolean firstChildFound = false;
                boolean lastChildFound = false;

                // Scrolling down, the scan starts at the old first item, because nothing above it
                // can have entered the window.
                for (int i = mPreviousFirstChildInLayout; i < mChildViewsRects.size() && !lastChildFound; i++) {

                    Rect r = mChildViewsRects.get(i);

                    // An item counts as visible when its top or bottom lies strictly inside the
                    // window or when it spans the whole window.
                    if (!firstChildFound) {
                        //@formatter:off
                        if ((r.bottom > startY && r.bottom < endY)
                                || (r.top > startY && r.top < endY)
                                || (r.bottom > endY && r.top < startY)) {
                        //@formatter:on

                            firstChildInLayout = i;
                            firstChildFound = true;
                        }
                    } else if (firstChildFound && r.top > endY) {
                        // The scan stops at the first item whose top is below the window. Its
                        // neighbour is taken as the last, even though staggered columns can still
                        // have a visible item further on.
                        lastChildInLayout = i - 1;
                        lastChildFound = true;
                    }
                }
            } else if (mScrollDirection == 1) {
                boolean firstChildFound = false;
                boolean lastChildFound = false;

                // Scrolling up, the scan runs backwards from the old last item and mirrors the
                // downward case.
                for (int i = mPreviousLastChildInLayout; i >= 0 && !firstChildFound; i--) {

                    Rect r = mChildViewsRects.get(i);

                    if (!lastChildFound) {
                        //@formatter:off
                        if ((r.bottom > startY && r.bottom < endY)
                                || (r.top > startY && r.top < endY)
                                || (r.bottom > endY && r.top < startY)) {
                        //@formatter:on

                            lastChildInLayout = i;
                            lastChildFound = true;
                        }
                    } else if (lastChildFound && r.bottom < startY) {
                        // The first item whose bottom is above the window closes the range.
                        firstChildInLayout = i + 1;
                        firstChildFound = true;
                    }
                }
            }

            mFirstChildInLayout = firstChildInLayout;
            mLastChildInLayout = lastChildInLayout;
        }
    }

    private void layoutChildren() {
        if (mAdapter != null && mAdapter.getCount() != 0) {
            // After a configuration change, every child was removed by resetView, so the whole
            // range is appended in adapter order.
            if (mOrientationChanged) {
                for (int i = mFirstChildInLayout; i <= mLastChildInLayout; i++) {
                    addChildView(-1, i);
                }
            } else {
                if (mScrollDirection == 1) {
                    // Views are only added in the scroll direction and removed from the opposite
                    // edge, so the attached children stay in adapter order.
                    fillUp();
                } else if (mScrollDirection == 2) {
                    fillDown();
                }
                removeNonvisibleChildViews();
            }
        } else {
            removeAllViewsInLayout();
        }
    }

    private void fillUp() {
        // Going from the old first position backwards and inserting at index 0 keeps the children
        // in ascending adapter order.
        for (int i = mPreviousFirstChildInLayout - 1; i >= mFirstChildInLayout; i--) {
            if (!mChildsAddedToLayout.get(i)) {
                addChildView(0, i);
            }
        }
    }

    private void fillDown() {
        // The old last position is included because it may not be attached yet, for instance right
        // after a reset when the range was 0..0.
        for (int i = mPreviousLastChildInLayout; i <= mLastChildInLayout; i++) {
            if (!mChildsAddedToLayout.get(i)) {
                addChildView(-1, i);
            }
        }
    }

    private void addChildView(final int index, final int positionInAdapter) {
        // An empty queue gives null, so the adapter must create a new view.
        View c = mAdapter.getView(positionInAdapter, mRecycledViews.poll(), this);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        c.setLayoutParams(layoutParams);

        c.measure(MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));

        // The view is placed at its stored rectangle, whose height comes from the first
        // measurement, not from the new one.
        Rect r = mChildViewsRects.get(positionInAdapter);
        c.layout(r.left, r.top, r.right, r.bottom);

        // The layout request is suppressed because this runs inside onLayout; index −1 appends and
        // 0 prepends.
        addViewInLayout(c, index, new LayoutParams(mColumnWidth, LayoutParams.WRAP_CONTENT), true);

        mChildsAddedToLayout.set(positionInAdapter, true);
    }

    private void removeNonvisibleChildViews() {
        // Items that left the top are the first attached children when scrolling down, and items
        // that left the bottom are the last ones when scrolling up, so removing from child index 0
        // or the end relies on the children staying in adapter order.
        if (mScrollDirection == 2
                && mPreviousFirstChildInLayout < mFirstChildInLayout) {
            for (int i = mPreviousFirstChildInLayout; i < mFirstChildInLayout; i++) {
                if (mChildsAddedToLayout.get(i)) {
                    mRecycledViews.offer(getChildAt(0));
                    removeViewInLayout(getChildAt(0));
                    mChildsAddedToLayout.set(i, false);
                }
            }
        } else if (mScrollDirection == 1
                && mPreviousLastChildInLayout > mLastChildInLayout) {
            for (int i = mPreviousLastChildInLayout; i > mLastChildInLayout; i--) {
                if (mChildsAddedToLayout.get(i)) {
                    mRecycledViews.offer(getChildAt(getChildCount() - 1));
                    removeViewInLayout(getChildAt(getChildCount() - 1));
                    mChildsAddedToLayout.set(i, false);
                }
            }
        }
    }

    // reset all values to its defaults and remove any child views
    public void resetView() {
        // No layout is requested here; the next measure pass rebuilds the columns and rectangles
        // from the kept item heights.
        mIsViewBeingReseted = true;
        mFirstChildInLayout = 0;
        mPreviousFirstChildInLayout = 0;
        mLastChildInLayout = 0;
        mPreviousLastChildInLayout = 0;
        mChildViewsRects.clear();
        mChildsAddedToLayout.clear();
        mRecycledViews.clear();
        mScrollYTop = 0;
        mScrollDirection = 2;
        // Recycled views were already dropped above, so these views are discarded rather than
        // reused.
        this.removeAllViewsInLayout();
    }

    public DisplayMetrics getDisplayMetrics() {
        // Metrics of the default display, used as a viewport height when the scroll view reports
        // 0.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }
}
