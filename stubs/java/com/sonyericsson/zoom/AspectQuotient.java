/*
 * Stand-in for com.sonyericsson.zoom.AspectQuotient of the Sony Ericsson pinch-zoom widgets, which
 * no registry serves. Own code, written from the app's callers.
 */
package com.sonyericsson.zoom;

import java.util.Observable;

/**
 * The image's aspect ratio divided by the view's: (contentW / contentH) / (viewW / viewH). Above 1
 * the image is wider than the view and fits its width at zoom 1, below 1 it fits the height.
 */
public class AspectQuotient extends Observable {

    private float mAspectQuotient = 1f;

    public float get() {
        return mAspectQuotient;
    }

    /** Recomputes the quotient; sizes of 0 or less leave it as it is. */
    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        if (aspectQuotient != mAspectQuotient) {
            mAspectQuotient = aspectQuotient;
            setChanged();
        }
    }
}
