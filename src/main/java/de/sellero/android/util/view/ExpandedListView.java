package de.sellero.android.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Extended {@link ListView} to have both scrolling acitvity on one view.
 */
public class ExpandedListView extends ListView {
    /**
     * The {@link ViewGroup.LayoutParams} of the view.
     */
    private ViewGroup.LayoutParams params;

    /**
     * The old count of the items visible in the list.
     */
    private int old_count = 0;

    /**
     * The height of the footer that should be redueced
     */
    private int footerHeight = 0;

    /**
     * A flag that listens whether to listen to a change in the onDraw method
     */
    private boolean refreshOnDraw = false;


    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recompute only when the item count changed or refreshListViewHeight asked for it, since
        // setLayoutParams triggers another layout and draw.
        if (getCount() != old_count || refreshOnDraw) {
            refreshOnDraw = false;
            getListViewHeight();
        }
        super.onDraw(canvas);
    }

    /**
     * Computes the list view height from the first child and applies it to the layout params.
     */
    private void getListViewHeight() {
        final int footercount = getFooterViewsCount();
        old_count = getCount();                // this value will be incremented or decmented as items are added or removed.
        params = getLayoutParams();
        // With no child laid out there is no row to measure. old_count is already updated, so a
        // later draw retries only on a count change or a requested refresh.
        if (getChildCount() > 0) {
            // Every non-footer row is assumed as tall as the first visible child plus one divider,
            // and each footer counts footerHeight. 10 items with 2 footers, a 40px row, 1px
            // divider and footerHeight 30 give 2*30 + 41*8 = 388.
            params.height = footerHeight * footercount + ((getCount() - footercount > 0) ? (getDividerHeight() + getChildAt(0).getHeight()) * (getCount() - footercount) : 0);
            setLayoutParams(params);
        }
    }

    public void refreshListViewHeight() {
        // The flag is cleared again by the next onDraw.
        refreshOnDraw = true;
        requestLayout();
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }
}
