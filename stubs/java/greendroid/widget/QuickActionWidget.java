/*
 * Stand-in for greendroid.widget.QuickActionWidget of the GreenDroid library, which no registry
 * serves. Own code, written from the app's callers.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of quick actions shown next to a rectangle of an anchor view. A click reports the
 * action's position in the order the actions were added, then dismisses the popup.
 */
public abstract class QuickActionWidget extends PopupWindow {

    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener mOnQuickActionClickListener;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        // No popup background: the content view sits straight in the popup's window frame.
        setBackgroundDrawable(null);
    }

    public Context getContext() {
        return mContext;
    }

    public void addQuickAction(QuickAction action) {
        if (action != null) {
            mQuickActions.add(action);
        }
    }

    public void clearAllQuickActions() {
        mQuickActions.clear();
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mOnQuickActionClickListener = listener;
    }

    /**
     * Shows the actions above anchorRect (in the anchor's coordinates), or below it when there is
     * no room above, centred on it horizontally.
     */
    public void show(View anchor, RectF anchorRect) {
        populateQuickActions(mQuickActions);

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int rootWidth = anchor.getRootView().getWidth();
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(rootWidth, rootWidth > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        int x = location[0] + Math.round(anchorRect.centerX()) - width / 2;
        int y = location[1] + Math.round(anchorRect.top) - height;
        if (y < 0) {
            y = location[1] + Math.round(anchorRect.bottom);
        }
        x = Math.max(0, Math.min(x, rootWidth - width));
        if (isShowing()) {
            update(x, y, -1, -1);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    /** Fills the content view with the actions; each action view calls onQuickActionClicked. */
    protected abstract void populateQuickActions(List<QuickAction> quickActions);

    protected void onQuickActionClicked(int position) {
        if (mOnQuickActionClickListener != null) {
            mOnQuickActionClickListener.onQuickActionClicked(this, position);
        }
        dismiss();
    }
}
