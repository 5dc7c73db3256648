package com.brilatec.android.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import java.util.Iterator;
import java.util.Map;

public class BasicUtils {

    /**
     * @return TRUE if we have a connection to the Internet, FALSE otherwise.
     */
    public static boolean isOnline(Context cntx) {
        // A null context is rejected up front instead of failing later inside getSystemService.
        if (cntx == null) {
            throw new IllegalArgumentException("context was null");
        }
        
        ConnectivityManager conMgr = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no default network is active.
        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    /**
     * Helper method to convert an HTML string to plain text suitable for
     * displaying inside a TextView, turning remaining "<br/>" into line-breaks.
     */
    public static String createTextFromHtml(String s) {
        if (s == null) {
            return null;
        }
        Spanned spn = Html.fromHtml(s);
        // fromHtml turns real br tags into line breaks. The replace handles text that still reads
        // "<br/>" afterwards, for example "a&lt;br/&gt;b" becomes "a<br/>b" and then "a\nb".
        return spn.toString().replace("<br/>", "\n");
    }

    /**
     * Returns the ID to use for preview downloads, which is the given ID
     * itself.
     * 
     * @return the preview id, or <code>null</code> if the id is null or empty
     */
    public static String getPreviewID(String id) {
        // An empty string is treated the same as null.
        if (id == null || id.length() < 1) {
            return null;
        }
        return id;
    }

    /**
     * Returns the original ID by removing any "PREV_" prefix.
     * 
     * @return the original id, or <code>null</code> if the id is null or empty
     */
    public static String getOriginalID(String id) {
        if (id == null || id.length() < 1) {
            return null;
        }
        // Removes every occurrence, not only a leading prefix: "PREV_12" becomes "12", and
        // "A_PREV_1" becomes "A_1".
        return id.replace("PREV_", "");
    }
    
    /**
     * Simple helper methood to create an Android bundle from a map.
     */
    public static Bundle createBundleFromMap(final Map map) {
        final Bundle bundle = new Bundle();

        for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
            // Keys and values must be Strings. Any other type throws ClassCastException when
            // passed to putString.
            final Map.Entry<String, String> pairs = (Map.Entry) it.next();
            bundle.putString(pairs.getKey(), pairs.getValue());
        }

        return bundle;
    }

}
