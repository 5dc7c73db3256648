/*
 * Holds a content child that collapses to a fixed height and expands to its natural height when
 * the handle row is tapped, animating the height change. The constructor reads three child ids, an
 * optional collapsed height and an optional duration from XML attributes. onFinishInflate()
 * resolves the children, and onMeasure() records the content's natural height and hides the handle
 * when toggling would not help. The tap handler and forceCollapse() both update the arrow image
 * and the shared mExpanded flag and report to the OnExpandListener. On large displays no tap
 * handler is attached and the handle is hidden on every measure.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brilatec.android.base.R;
import com.brilatec.android.utils.LayoutUtils;

public class ExpandableLayout extends LinearLayout {
    private Context mContext;

    private View mHandleLayout;
    private ImageButton mHandle;
    private View mContent;

    /**
     * Starts true. The tap toggle and the hiding branch of forceCollapse() both invert it.
     */
    private boolean mExpanded = true;

    private final int mHandleLayoutId;
    private final int mHandleId;
    private final int mContentId;

    private int mCollapsedHeight = 0;
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;

    private OnExpandListener mListener;

    int EXTENDED_TOUCH_AREA = 50;

    public interface OnExpandListener {
        public void onCollapse(View handle, View content);

        public void onExpand(View handle, View content);
    }

    /**
     * Interpolates the content's layout height over time. For example, from 400 to 120 the delta
     * is -280, so at time 0.5 the height is 400 - 140 = 260.
     */
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Attribute indices within R.styleable.ExpandableLayout
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, 0, 0);
        // Index order: 0 is the handle layout, 1 the handle, 2 the content, 3 the collapsed height
        // (default 0 px), and 4 the animation duration in milliseconds (default 250).
        mCollapsedHeight = (int) a.getDimension(3, 0);
        mAnimationDuration = a.getInteger(4, 250);

        int handleLayoutId = a.getResourceId(0, 0);
        // A resource id of 0 means the attribute is absent. All three ids are required, so a
        // missing one fails when the view is inflated.
        if (handleLayoutId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer " + "to a valid child.");
        }

        int handleId = a.getResourceId(1, 0);
        if (handleId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer " + "to a valid child.");
        }

        int contentId = a.getResourceId(2, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer " + "to a valid child.");
        }

        mHandleLayoutId = handleLayoutId;
        mHandleId = handleId;
        mContentId = contentId;

        a.recycle();
    }

    public ExpandableLayout(Context context) {
        this(context, null);

    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    /**
     * Children exist only after inflation, so the ids are resolved here rather than in the
     * constructor. A missing child throws.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHandleLayout = findViewById(mHandleLayoutId);
        if (mHandleLayout == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must" + " refer to an" + " existing child.");
        }

        mHandle = (ImageButton) findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must" + " refer to an" + " existing child.");
        }

        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException(
                    "The content attribute must" + " refer to an" + " existing child.");
        }

        if (!mExpanded) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = mCollapsedHeight;
            mContent.setLayoutParams(lp);
        }
        // The handle button takes no input itself. Taps go to the handle row's LayoutToggler, so
        // the whole row acts as the toggle.
        mHandle.setEnabled(false);
        mHandle.setFocusable(false);
        mHandle.setClickable(false);

        // No toggler is attached on large displays, so there the content cannot be collapsed by
        // tapping.
        if (!LayoutUtils.isLargeDisplay(mContext.getApplicationContext())) {
            mHandleLayout.setOnClickListener(new LayoutToggler());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First, measure how tall the content wants to be
        mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // The content is measured with unbounded height, so this is its full natural height. That
        // height is the expand target and is compared with the collapsed height.
        mContentHeight = mContent.getMeasuredHeight();
        Log.v("Measure cHeight", "" + mContentHeight);
        Log.v("Measure cCollapseHeight", "" + mCollapsedHeight);

        // The handle is hidden on large displays and when the content is shorter than the
        // collapsed height. For example, content of 80 with a collapsed height of 120 hides it.
        if (mContentHeight < mCollapsedHeight
                || LayoutUtils.isLargeDisplay(mContext.getApplicationContext())) {
            setToggleElements(false);
        } else {
            setToggleElements(true);
        }

        // The parent measure runs after the visibility change above, so a handle set to GONE takes
        // no space in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Expects an OnExpandListener to be set, because it calls the listener on every tap.
     */
    private class LayoutToggler implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The arrow is chosen from mExpanded before the flip at the end. After collapsing the
            // down arrow shows, and after expanding the up arrow shows.
            updateLayout();
            Animation a;
            if (mExpanded) {
                // Collapsing animates from the natural height measured in onMeasure() down to
                // mCollapsedHeight. Expanding runs the reverse.
                a = new ExpandAnimation(mContentHeight, mCollapsedHeight);

                mListener.onCollapse(mHandleLayout, mContent);
            } else {
                a = new ExpandAnimation(mCollapsedHeight, mContentHeight);

                mListener.onExpand(mHandleLayout, mContent);
            }
            a.setDuration(mAnimationDuration);

            mContent.startAnimation(a);

            // Flipped last, so a forceCollapse() called from the listener above still sees the old
            // value.
            mExpanded = !mExpanded;
        }

    }

    private void updateLayout() {
        if (mExpanded) {
            mHandle.setImageResource(com.brilatec.android.R.drawable.gd_quick_action_bar_arrow_down);
        } else {
            mHandle.setImageResource(com.brilatec.android.R.drawable.gd_quick_action_arrow_up);
        }
    }

    /**
     * With isTablet false, or on any large display, it makes the content visible and leaves the
     * flag alone. Otherwise it hides the content, fires onCollapse and inverts mExpanded rather
     * than clearing it, so the outcome depends on the state before the call.
     */
    public void forceCollapse(boolean isTablet) {
        updateLayout();
        if (!isTablet || LayoutUtils.isLargeDisplay(mContext.getApplicationContext())) {
            mContent.setVisibility(View.VISIBLE);
        } else {
            mContent.setVisibility(View.GONE);
            mListener.onCollapse(mHandleLayout, mContent);
            mExpanded = !mExpanded;
        }

    }

    /**
     * When enabled, shows the handle and applies the content background. When disabled, it only
     * hides the handle, so any background set earlier stays.
     */
    private void setToggleElements(boolean enabled) {
        if (enabled) {
            mHandle.setVisibility(View.VISIBLE);
            updateBackgroundColor(mContent);
        } else {
            mHandle.setVisibility(View.GONE);
        }
    }

    private void updateBackgroundColor(View v) {
        v.setBackgroundColor(getResources().getColor(com.brilatec.android.R.color.expandable_layout_background));
    }

}
