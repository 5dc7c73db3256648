/*
 * Stand-in for com.sonyericsson.zoom.DynamicZoomControl of the Sony Ericsson pinch-zoom widgets,
 * which no registry serves. Own code, written from the app's callers (no fling animation).
 */
package com.sonyericsson.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState by zoom steps and pans, keeping zoom within its limits and pan within the
 * image, and tells the state's observers after each change.
 */
public class DynamicZoomControl implements Observer {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 8f;
    private static final float EPSILON = 0.001f;

    private final ZoomState mState = new ZoomState();
    private AspectQuotient mAspectQuotient;

    public ZoomState getZoomState() {
        return mState;
    }

    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        if (mAspectQuotient != null) {
            mAspectQuotient.deleteObserver(this);
        }
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    /** Copies zoom and pan of the given state, with pan limited to the image. */
    public void updateZoomState(ZoomState state) {
        mState.setZoom(state.getZoom());
        mState.setPanX(state.getPanX());
        mState.setPanY(state.getPanY());
        limitPan();
    }

    /**
     * Multiplies the zoom by f, keeping the image point under (x, y) in place; x and y are view
     * coordinates from 0 to 1. A step never leads further out of the zoom limits.
     */
    public void zoom(float f, float x, float y) {
        float aq = aspectQuotient();
        float zoomX = mState.getZoomX(aq);
        float zoomY = mState.getZoomY(aq);
        float focusX = mState.getPanX() + (x - 0.5f) / zoomX;
        float focusY = mState.getPanY() + (y - 0.5f) / zoomY;

        float zoom = mState.getZoom() * f;
        if (f < 1) {
            zoom = Math.max(zoom, Math.min(mState.getZoom(), MIN_ZOOM));
        } else {
            zoom = Math.min(zoom, Math.max(mState.getZoom(), MAX_ZOOM));
        }
        mState.setZoom(zoom);
        mState.setPanX(focusX - (x - 0.5f) / mState.getZoomX(aq));
        mState.setPanY(focusY - (y - 0.5f) / mState.getZoomY(aq));
        limitPan();
        mState.notifyObservers();
    }

    /** Moves the view over the image by dx, dy in view widths and heights. */
    public void pan(float dx, float dy) {
        float aq = aspectQuotient();
        mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aq));
        mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aq));
        limitPan();
        mState.notifyObservers();
    }

    public boolean isZoomedOut() {
        return mState.getZoom() <= MIN_ZOOM + EPSILON;
    }

    public boolean isZoomedIn() {
        return mState.getZoom() >= MAX_ZOOM - EPSILON;
    }

    public boolean isLeftPanLimitReached() {
        return mState.getPanX() <= panLimit(mState.getZoomX(aspectQuotient())) + EPSILON;
    }

    public boolean isRightPanLimitReached() {
        return mState.getPanX() >= 1 - panLimit(mState.getZoomX(aspectQuotient())) - EPSILON;
    }

    @Override
    public void update(Observable observable, Object data) {
        limitPan();
        mState.notifyObservers();
    }

    private float aspectQuotient() {
        return mAspectQuotient != null ? mAspectQuotient.get() : 1f;
    }

    /** The smallest pan on an axis where the image covers zoom view lengths; 0.5 when it fits. */
    private static float panLimit(float zoom) {
        return zoom <= 1 ? 0.5f : 0.5f / zoom;
    }

    private void limitPan() {
        float aq = aspectQuotient();
        float limitX = panLimit(mState.getZoomX(aq));
        float limitY = panLimit(mState.getZoomY(aq));
        mState.setPanX(Math.max(limitX, Math.min(1 - limitX, mState.getPanX())));
        mState.setPanY(Math.max(limitY, Math.min(1 - limitY, mState.getPanY())));
    }
}
