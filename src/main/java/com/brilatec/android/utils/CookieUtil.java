/*
 * Deletes all webview cookies and then syncs the cookie store; any Exception from either step is
 * caught and dropped, so callers get no error report.
 */
package com.brilatec.android.utils;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtil {

    @SuppressWarnings("deprecation")
    public static void clearCookies() {
        try{
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.removeAllCookie();
            }
            CookieSyncManager csm = CookieSyncManager.getInstance();
            if (csm != null) {
                csm.sync();
            }
        }catch(Exception e){

        }
    }


}
