/*
 * Stand-in for org.readium.sdk.android.EPub3 of the native Readium SDK for Android, which no
 * registry serves. Own code, written from the app's callers: reads the EPUB zip in Java.
 */
package org.readium.sdk.android;

import android.util.Log;

public final class EPub3 {

    private static final String TAG = "EPub3";

    private EPub3() {
    }

    /** Opens the EPUB at path; null when it is no readable EPUB. */
    public static Container openBook(String path) {
        try {
            return new Container(path);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + path + ": " + e);
            return null;
        }
    }

    /** True only for a readable EPUB whose package version is 3.x; false for anything else. */
    public static boolean isEpub3Book(String path) {
        Container container = null;
        try {
            container = new Container(path);
            Package pckg = container.getDefaultPackage();
            return pckg != null && pckg.getVersion().startsWith("3");
        } catch (Exception e) {
            return false;
        } finally {
            if (container != null) {
                container.close();
            }
        }
    }
}
