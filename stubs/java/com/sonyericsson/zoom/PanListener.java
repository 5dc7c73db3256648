/*
 * Stand-in for com.sonyericsson.zoom.PanListener of the Sony Ericsson pinch-zoom widgets, which no
 * registry serves. Own code, written from the app's callers.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on a zoom view into pans (one finger) and pinch zooms (two fingers) of its
 * DynamicZoomControl. The first move beyond the touch slop reports the start of a movement; the
 * end of a pinch reports the zoom reached.
 */
public class PanListener implements View.OnTouchListener {

    public interface OnZoomFinishedListener {
        void onZoomFinished(float zoom);
    }

    public interface OnMovementStartedListener {
        void onMovementStarted();
    }

    private static final int MODE_IDLE = 0;
    private static final int MODE_UNDECIDED = 1;
    private static final int MODE_PAN = 2;
    private static final int MODE_PINCH = 3;

    private final int mTouchSlop;
    private DynamicZoomControl mZoomControl;
    private OnZoomFinishedListener mOnZoomFinishedListener;
    private OnMovementStartedListener mOnMovementStartedListener;

    private int mMode = MODE_IDLE;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private float mLastSpacing;

    public PanListener(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setZoomControl(DynamicZoomControl control) {
        mZoomControl = control;
    }

    public void setOnZoomFinishedListener(OnZoomFinishedListener listener) {
        mOnZoomFinishedListener = listener;
    }

    public void setOnMovementStartedListener(OnMovementStartedListener listener) {
        mOnMovementStartedListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mZoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = MODE_UNDECIDED;
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startMovement();
                    mMode = MODE_PINCH;
                    mLastSpacing = spacing(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float spacing = spacing(event);
                    if (mLastSpacing > 0 && spacing > 0) {
                        float x = (event.getX(0) + event.getX(1)) / 2 / v.getWidth();
                        float y = (event.getY(0) + event.getY(1)) / 2 / v.getHeight();
                        mZoomControl.zoom(spacing / mLastSpacing, x, y);
                    }
                    mLastSpacing = spacing;
                } else if (mMode == MODE_IDLE) {
                    // Moves whose down went elsewhere (the pager hands them on) start a pan here.
                    mMode = MODE_UNDECIDED;
                    mDownX = mLastX = event.getX();
                    mDownY = mLastY = event.getY();
                } else if (mMode == MODE_UNDECIDED) {
                    if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                        startMovement();
                        mMode = MODE_PAN;
                    }
                }
                if (mMode == MODE_PAN) {
                    mZoomControl.pan((mLastX - event.getX()) / v.getWidth(), (mLastY - event.getY()) / v.getHeight());
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mMode == MODE_PINCH) {
                    finishZoom();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMode == MODE_PINCH) {
                    finishZoom();
                }
                mMode = MODE_IDLE;
                break;
        }
        return true;
    }

    private void startMovement() {
        if (mMode != MODE_PAN && mMode != MODE_PINCH && mOnMovementStartedListener != null) {
            mOnMovementStartedListener.onMovementStarted();
        }
    }

    /** Ends the pinch; the finger left on the view pans on from where it is. */
    private void finishZoom() {
        mMode = MODE_IDLE;
        if (mOnZoomFinishedListener != null) {
            mOnZoomFinishedListener.onZoomFinished(mZoomControl.getZoomState().getZoom());
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
