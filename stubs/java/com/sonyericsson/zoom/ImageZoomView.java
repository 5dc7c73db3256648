/*
 * Stand-in for com.sonyericsson.zoom.ImageZoomView of the Sony Ericsson pinch-zoom widgets, which
 * no registry serves. Own code, written from the app's callers.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the part of one bitmap that the observed ZoomState selects.
 */
public class ImageZoomView extends View implements Observer {

    /** The shown bitmap; callers read and recycle it. */
    public Bitmap mBitmap;

    private ZoomState mState;
    private final AspectQuotient mAspectQuotient = new AspectQuotient();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    public ImageZoomView(Context context) {
        super(context);
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        updateAspectQuotient();
        invalidate();
    }

    public void setZoomState(ZoomState state) {
        if (mState != null) {
            mState.deleteObserver(this);
        }
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateAspectQuotient();
    }

    private void updateAspectQuotient() {
        if (mBitmap != null) {
            mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
            mAspectQuotient.notifyObservers();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || mState == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float aq = mAspectQuotient.get();
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Bitmap pixels per view pixel on each axis, and the bitmap rectangle the whole view covers.
        float scaleX = bitmapWidth / (mState.getZoomX(aq) * viewWidth);
        float scaleY = bitmapHeight / (mState.getZoomY(aq) * viewHeight);
        float left = mState.getPanX() * bitmapWidth - viewWidth * scaleX / 2;
        float top = mState.getPanY() * bitmapHeight - viewHeight * scaleY / 2;

        mSrc.set(Math.round(left), Math.round(top), Math.round(left + viewWidth * scaleX), Math.round(top + viewHeight * scaleY));
        mDst.set(0, 0, viewWidth, viewHeight);
        // Where the image does not cover the view, shrink both rectangles to the image.
        if (mSrc.left < 0) {
            mDst.left += Math.round(-mSrc.left / scaleX);
            mSrc.left = 0;
        }
        if (mSrc.right > bitmapWidth) {
            mDst.right -= Math.round((mSrc.right - bitmapWidth) / scaleX);
            mSrc.right = bitmapWidth;
        }
        if (mSrc.top < 0) {
            mDst.top += Math.round(-mSrc.top / scaleY);
            mSrc.top = 0;
        }
        if (mSrc.bottom > bitmapHeight) {
            mDst.bottom -= Math.round((mSrc.bottom - bitmapHeight) / scaleY);
            mSrc.bottom = bitmapHeight;
        }
        canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
    }
}
