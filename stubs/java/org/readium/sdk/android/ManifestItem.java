/*
 * Stand-in for org.readium.sdk.android.ManifestItem of the native Readium SDK for Android, which no
 * registry serves. Own code, written from the app's callers.
 */
package org.readium.sdk.android;

/**
 * One item of the package manifest.
 */
public class ManifestItem {

    /** The href relative to the package folder, percent-decoded. */
    final String mHref;
    final String mMediaType;

    ManifestItem(String href, String mediaType) {
        mHref = href;
        mMediaType = mediaType;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public boolean isHtml() {
        return "application/xhtml+xml".equals(mMediaType) || "text/html".equals(mMediaType);
    }
}
