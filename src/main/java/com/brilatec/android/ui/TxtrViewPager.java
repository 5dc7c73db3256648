/*
 * Hosts pages in a ViewPager and decides, touch by touch, whether a gesture swipes pages, pans a
 * zoomed page image, or fires the single-tap or long-press callback. setAdapter accepts only a
 * TxtrPagerAdapter, reads its zoom mode and builds the gesture detectors, so touch handling
 * depends on it having been called first. In zoom mode, onInterceptTouchEvent and onTouchEvent
 * feed the scroll detector, whose onScroll sets the shared flag eventShouldBeHandledByViewPager.
 * eventHandledByChild marks gestures given to the page content, such as multi-touch or image
 * panning, so that the pager either skips them or cancels its own drag. Taps and long presses
 * reach the caller through the two runnable classes, which store the event and pass it to process.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;

/**
 * ViewPager with single tap and long press handling and support for zoomable PDF pages.<br/>
 * Single tap actions should be set using {@link #setOnSingleTapAction(OnSingleTapActionRunnable)} and long press actions using {@link #setOnLongPressAction(OnLongPressActionRunnable)}
 */
public class TxtrViewPager extends ViewPager {

    private static final String TAG = TxtrViewPager.class.getSimpleName();

    private Context mContext;
    private GestureDetector mScrollDetector;
    private GestureDetector mTapDetector;
    private OnSingleTapActionRunnable mOnSingleTapActionRunnable;
    private OnLongPressActionRunnable mOnLongPressActionRunnable;
    private TxtrPagerAdapter mAdapter;
    /**
     * Set by onScroll and cleared when a tap is consumed; it decides whether a move goes to the
     * pager or to the image view.
     */
    Boolean eventShouldBeHandledByViewPager = false;
    /**
     * Reset on each zoom-mode ACTION_DOWN and set by multi-touch or by a move sent to the image;
     * while true, intercepting skips the superclass and onTouchEvent turns the event into
     * ACTION_CANCEL.
     */
    Boolean eventHandledByChild = false;
    Boolean isPDFZoomMode = false;
    /**
     * While true, onTouchEvent never reaches the superclass, so the pager cannot be dragged.
     */
    Boolean isTextSelectionMode = false;

    public TxtrViewPager(Context context) {
        super(context);
        mContext = context;
    }

    public TxtrViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Each call replaces the tap detector; the scroll detector is built only in zoom mode and
     * stays null otherwise.
     */
    private void init(boolean isPDFZoomMode) {
        if (isPDFZoomMode) {
            mScrollDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                // True from onDown until a move pans the image, so reaching a pan limit hands the
                // drag to the pager only if the image has not panned earlier in the same gesture.
                Boolean sameInitialMotionEvent = false;

                @Override
                public boolean onDown(MotionEvent e) {
                    sameInitialMotionEvent = true;
                    return false;
                }

                @Override
                public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                    int currentPageIndex = getCurrentItem();
                    FrameLayout currentView = (FrameLayout) getChildFromAdapter(currentPageIndex);
                    ImageZoomView imageZoomView = (ImageZoomView) currentView.getChildAt(0);
                    DynamicZoomControl dynamicZoomControl = (DynamicZoomControl) imageZoomView.getTag();

                    // On item 1, a pager offset on the far side of getWidth() from the drag keeps
                    // the drag with the pager: with width 1080, scrollX 1200 and distanceX -5, the
                    // pager handles it.
                    if (currentPageIndex == 1 && (((distanceX < 0 && getScrollX() > getWidth()) ||
                            (distanceX > 0 && getScrollX() < getWidth())))) {
                        eventShouldBeHandledByViewPager = true;

                    } else if (dynamicZoomControl.isZoomedOut() ||
                            (distanceX > 0 && dynamicZoomControl.isRightPanLimitReached()) ||
                            (distanceX < 0 && dynamicZoomControl.isLeftPanLimitReached())) {

                        // At zoom-out or at the pan limit in the drag direction, an unpanned
                        // gesture goes to the pager; after a pan it stays with the image.
                        if (sameInitialMotionEvent) {
                            eventShouldBeHandledByViewPager = true;
                            return false;
                        }
                        eventShouldBeHandledByViewPager = false;

                    } else {
                        // The image can still pan, so this gesture now counts as panned.
                        sameInitialMotionEvent = false;
                        eventShouldBeHandledByViewPager = false;
                    }
                    return false;
                }
            });
        }

        mTapDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap counts as consumed whenever a single-tap runnable is set, whatever process
                // does with it.
                boolean handled = false;
                if (mOnSingleTapActionRunnable != null) {
                    mOnSingleTapActionRunnable.setMotionEvent(e);
                    mOnSingleTapActionRunnable.run();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (mOnLongPressActionRunnable != null) {
                    mOnLongPressActionRunnable.setMotionEvent(e);
                    mOnLongPressActionRunnable.run();
                }
            }
        });
    }

    /**
     * Zoom-mode callers cast the result to a FrameLayout whose first child is the ImageZoomView
     * that carries its DynamicZoomControl as its tag.
     */
    public View getChildFromAdapter(int position) {
        View page;
        page = mAdapter.getPageView(position);
        if (page == null) {
            page = null;
        }
        return page;
    }

    @Override
    public TxtrPagerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Any other adapter type is ignored. Zoom mode and the detectors are set before the
        // superclass sees the adapter.
        if (adapter instanceof TxtrPagerAdapter) {
            isPDFZoomMode = ((TxtrPagerAdapter) adapter).isPDFZoomMode();
            mAdapter = (TxtrPagerAdapter) adapter;
            init(isPDFZoomMode);
            super.setAdapter(adapter);
        }
    }

    public void setTextSelectionModeActivated(Boolean activated) {
        isTextSelectionMode = activated;
    }

    public void setOnSingleTapAction(OnSingleTapActionRunnable runnable) {
        mOnSingleTapActionRunnable = runnable;
    }

    public void setOnLongPressAction(OnLongPressActionRunnable runnable) {
        mOnLongPressActionRunnable = runnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean eventHandled = false;
        Boolean eventShouldBePassed = true;

        if (isPDFZoomMode) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // Passing ACTION_DOWN to the scroll detector triggers onDown, which resets
            // sameInitialMotionEvent for the new gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                mScrollDetector.onTouchEvent(event);
                eventHandledByChild = false;
                eventShouldBePassed = true;

            }
            // multi-touch gestures are left to the child
            if (event.getPointerCount() >= 2) {
                eventHandledByChild = true;
                return eventHandled;
            }

            // A consumed tap stops the event from reaching the pager.
            if (mTapDetector != null && !eventHandledByChild) {
                boolean tapHandled = mTapDetector.onTouchEvent(event);
                if (tapHandled) {
                    eventShouldBeHandledByViewPager = false;
                    eventShouldBePassed = false;
                }
            }
            if (action == MotionEvent.ACTION_MOVE) {
                mScrollDetector.onTouchEvent(event);   //will set eventShouldBeHandledByViewPager
                eventShouldBePassed = eventShouldBeHandledByViewPager;
            }
        }


        // The superclass is asked only when the pager has more than one child view and the content
        // has not claimed the gesture.
        if (eventShouldBePassed && getChildCount() > 1 && !eventHandledByChild) {
            eventHandled = super.onInterceptTouchEvent(event);
        }

        return eventHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = false;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (isPDFZoomMode) {
            FrameLayout currentView = (FrameLayout) getChildFromAdapter(getCurrentItem());
            View imageZoomView = currentView.getChildAt(0);
            // Moves that onScroll leaves to the image are sent straight to it, and false is
            // returned.
            if (action == MotionEvent.ACTION_MOVE) {
                mScrollDetector.onTouchEvent(event);
                if (!eventShouldBeHandledByViewPager) {
                    imageZoomView.dispatchTouchEvent(event);
                    eventHandledByChild = true;
                    return false;
                }
            }

        } else if (mTapDetector != null) {
            eventHandled = mTapDetector.onTouchEvent(event);
            if (eventHandled) {
                return true;
            }
        }

        if (!isTextSelectionMode) {
            // Cancelling ends any pager drag that was already running once the content has taken
            // over; this changes the action of the shared event object.
            if (eventHandledByChild) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            eventHandled = super.onTouchEvent(event);
        }
        return eventHandled;
    }

    /**
     * Callers set the event and then call run; run does nothing until an event is set, and the
     * last event stays stored between runs.
     */
    public static abstract class OnLongPressActionRunnable implements Runnable {
        MotionEvent mMotionEvent;

        public void setMotionEvent(MotionEvent motionEvent) {
            mMotionEvent = motionEvent;
        }

        @Override
        public void run() {
            if (mMotionEvent != null) {
                process(mMotionEvent);
            }
        }

        public abstract void process(MotionEvent event);
    }

    /**
     * Works the same way as the long-press runnable, but is fed by confirmed single taps.
     */
    public static abstract class OnSingleTapActionRunnable implements Runnable {
        MotionEvent mMotionEvent;

        public void setMotionEvent(MotionEvent motionEvent) {
            mMotionEvent = motionEvent;
        }

        @Override
        public void run() {
            if (mMotionEvent != null) {
                process(mMotionEvent);
            }
        }

        public abstract void process(MotionEvent event);
    }
}
