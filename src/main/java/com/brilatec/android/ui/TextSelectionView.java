package com.brilatec.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brilatec.android.R;

import java.util.ArrayList;

/**
 * Image view that draws rounded highlight boxes for selected text onto an overlay bitmap it owns.
 */
public class TextSelectionView extends ImageView {

    private static final String TAG = TextSelectionView.class.getSimpleName();
    /**
     * Set after the paint color, because setColor also replaces alpha.
     */
    private static final int HIGHLIGHT_OPACITY = 160; //Highlight opacity. Number between 0 and 255.

    private Matrix mCurrMatrix = new Matrix();

    private Matrix mDefaultZoomMatrix = new Matrix();
    private Matrix mDefaultOffsetMatrix = new Matrix();
    private float mDefaultZoomFactor = 1;
    private float mDefaultOffsetX = 0;
    private float mDefaultOffsetY = 0;

    private float mCurrZoomFactor = 1;
    private float mCurrPanX = 0;
    private float mCurrPanY = 0;

    private Canvas mAnnotationCanvas;
    private RectF mNaturalSize;
    private ArrayList<RectF> mTextBoxes;

    private Point mDisplaySize;
    private Paint mSelectedTextPaint;
    private int mWidth;
    private int mHeight;

    public TextSelectionView(Context context) {
        super(context);
    }

    /**
     * Constructor that keeps track of the size of the dimensions we want the bitmap to be
     */
    public TextSelectionView(Context context, int width, int height) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mWidth = width;
        mHeight = height;
    }

    public TextSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextSelectionView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    /**
     * Fits the page into the display and centers it. Example: a 800x1200 display and a 400x500
     * page give ratios 2 and 2.4, so zoom 2, offset X (800-800)/2 = 0 and offset Y (1200-1000)/2 =
     * 100. naturalSize needs a nonzero width and height.
     */
    public void init(RectF naturalSize) {

        // The bitmap is created once and kept across calls until cleanUp clears the canvas.
        if(mAnnotationCanvas == null) {
            Log.d(TAG, "init(): Creating annotation bitmap");

            // Bitmap.createBitmap throws on a zero width or height, so init needs a view built
            // with explicit dimensions.
            Bitmap bm = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
            mAnnotationCanvas = new Canvas(bm);
            setImageBitmap(bm);
        }

        mSelectedTextPaint = new Paint();
        mSelectedTextPaint.setColor(getResources().getColor(R.color.textSelectionColor));
        mSelectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);

        mDisplaySize = new Point(mWidth, mHeight);
        float widthAR = mDisplaySize.x / naturalSize.width();
        float heightAR = mDisplaySize.y / naturalSize.height();

        mDefaultZoomFactor = Math.min(widthAR, heightAR);
        mDefaultOffsetX = (mDisplaySize.x - mDefaultZoomFactor * naturalSize.width()) / 2;
        mDefaultOffsetY = (mDisplaySize.y - mDefaultZoomFactor * naturalSize.height()) / 2;

        mDefaultZoomMatrix.setScale(mDefaultZoomFactor, mDefaultZoomFactor);
        mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if(mAnnotationCanvas != null) {
            // The overlay bitmap is reused, so boxes from the previous frame are wiped before
            // drawing.
            mAnnotationCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mAnnotationCanvas.setMatrix(getPageMatrix());
            mAnnotationCanvas.setMatrix(getAnnotationMatrix());
            if(mTextBoxes != null && mTextBoxes.size() > 0) {

                for(RectF rect : mTextBoxes) {

                    mAnnotationCanvas.drawRoundRect(rect, 3.0f, 3.0f, mSelectedTextPaint);

                }

            }

        }

    }

    /**
     * The previously passed list is emptied in place, so a caller must not keep using a list it
     * handed in earlier.
     */
    public void setTextBoxes(ArrayList<RectF> rects) {

        if(mTextBoxes != null) mTextBoxes.clear();
        mTextBoxes = rects;
        invalidate();
    }

    /**
     * Creates a copy of mDefaultZoomMatrix and modifies it using mCurrMatrix and mDefaultOffsetMatrix concatenations.
     *
     * @return A page view matrix based on the current matrix and the default zoom matrix and default offset matrix. A view matrix maps page coordinates to view coordinates.
     */
    private Matrix getPageMatrix() {

        // Order: scale to the default zoom, apply the current matrix, then shift by the centering
        // offset.
        Matrix m = new Matrix(mDefaultZoomMatrix);
        m.postConcat(mCurrMatrix);
        m.postConcat(mDefaultOffsetMatrix);
        return m;

    }

    /**
     * Creates a copy of mCurrMatrix and modifies it using mDefaultOffsetMatrix concatenation.
     *
     * @return An annotation view matrix based on the current matrix and the default offset matrix. An annotation view matrix maps page coordinates to view coordinates of an annotation canvas.
     */
    private Matrix getAnnotationMatrix() {

        Matrix m = new Matrix(mCurrMatrix);
        m.postConcat(mDefaultOffsetMatrix);
        return m;

    }

    /**
     * Inverts the page matrix.
     *
     * @return An inverted (inverse) page view matrix.
     */
    private Matrix getInversePageMatrix() {
        Matrix m = new Matrix();
        Matrix pageMatrix = getPageMatrix();
        pageMatrix.invert(m);
        return m;
    }

    /**
     * Releases the overlay; a later init creates a new bitmap because mAnnotationCanvas is null
     * again.
     */
    public void cleanUp() {
        if(mTextBoxes != null) mTextBoxes.clear();
        setImageBitmap(null);
        if(mAnnotationCanvas != null) mAnnotationCanvas.setBitmap(null);
        mAnnotationCanvas = null;

    }
}
