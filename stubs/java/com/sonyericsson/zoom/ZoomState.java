/*
 * Stand-in for com.sonyericsson.zoom.ZoomState of the Sony Ericsson pinch-zoom widgets, which no
 * registry serves. Own code, written from the app's callers.
 */
package com.sonyericsson.zoom;

import java.util.Observable;

/**
 * Zoom and pan of one image. Zoom 1 shows the whole image fitted into the view; pan is the image
 * point (0..1 on each axis) at the centre of the view, 0.5/0.5 being centred. Each setter marks the
 * state changed, so a following notifyObservers reaches the observers.
 */
public class ZoomState extends Observable {

    private float mZoom = 1f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;

    public float getZoom() {
        return mZoom;
    }

    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        setChanged();
    }

    public void setPanX(float panX) {
        mPanX = panX;
        setChanged();
    }

    public void setPanY(float panY) {
        mPanY = panY;
        setChanged();
    }

    /** Image width in view widths at this zoom, for the given aspect quotient. */
    public float getZoomX(float aspectQuotient) {
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    /** Image height in view heights at this zoom, for the given aspect quotient. */
    public float getZoomY(float aspectQuotient) {
        return Math.min(mZoom, mZoom / aspectQuotient);
    }
}
