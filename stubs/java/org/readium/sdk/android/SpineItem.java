/*
 * Stand-in for org.readium.sdk.android.SpineItem of the native Readium SDK for Android, which no
 * registry serves. Own code, written from the app's callers.
 */
package org.readium.sdk.android;

/**
 * One item of the package spine, in reading order.
 */
public class SpineItem {

    final String mIdRef;
    final String mHref;
    /** "left", "right", "center" or "" from the itemref's page-spread property. */
    final String mPageSpread;
    /** "pre-paginated" or "reflowable": the itemref's own layout, else the package's. */
    final String mRenditionLayout;

    SpineItem(String idRef, String href, String pageSpread, String renditionLayout) {
        mIdRef = idRef;
        mHref = href;
        mPageSpread = pageSpread;
        mRenditionLayout = renditionLayout;
    }

    public String getIdRef() {
        return mIdRef;
    }

    public boolean isFixedLayout() {
        return Package.PRE_PAGINATED.equals(mRenditionLayout);
    }
}
