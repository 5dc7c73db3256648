/*
 * Sends the connector's error, info and warning messages, with or without a throwable, to the
 * Android log under one fixed tag.
 */
package com.brilatec.android.connector;

import com.brilatec.connector.Logger;

import de.akquinet.android.androlog.Log;

public class AndroidLogger extends Logger {

    /**
     * One shared tag lets every connector log line be filtered together.
     */
    private static final String TAG = "CONNECTOR";

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void info(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    public void warn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

}
