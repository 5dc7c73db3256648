/*
 * Relaxes the calling thread's StrictMode thread policy to permit all. From API 16 it does this
 * later, by posting to the front of the current thread's Handler queue. On API 9 to 15 it does it
 * at once.
 */
package com.brilatec.android.utils;

import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import com.brilatec.android.base.AppConfig;

public class StrictModeHelper {

    private static final String TAG = "StrictModeHelper";

    /**
     * Holds the outcome of the last doSetStrictMode run, which is what setStrictMode returns.
     */
    private static boolean result = false;

    public static boolean setStrictMode(final boolean enableStrictMode) {
        if (Build.VERSION.SDK_INT >= 16) {
            // The posted task runs only after this method returns, so on API 16+ the value
            // returned comes from an earlier run, which is false on the first call.
            new Handler().postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    result = doSetStrictMode(enableStrictMode);
                }
            });
        } else if (Build.VERSION.SDK_INT >= 9) {
            result = doSetStrictMode(enableStrictMode);
        }
        return result;
    }

    public static boolean initStrictMode(AppConfig config) {
        return setStrictMode(config.isStrictModeEnabled());

    }

    public static boolean doSetStrictMode(boolean enableStrictMode) {
        // The thread policy is always relaxed, regardless of the flag
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return true;
    }
}
