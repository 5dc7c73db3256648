package com.brilatec.android.utils;

import android.content.Context;
import android.os.Debug;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.settings.Settings;

import de.akquinet.android.androlog.Log;

import java.io.IOException;

/**
 * An application specific uncaught exception handler which stores the time of
 * last crash in the Settings class.
 */
public class TxtrUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Must be the TxtrApplication instance, because uncaughtException casts it to one.
     */
    private Context mContext;

    private Thread.UncaughtExceptionHandler mOldHandler;

    /**
     * Installs the handler only on the calling thread, not as the default handler. The previous
     * handler is kept for delegation. If none was set explicitly, Java returns the thread's
     * ThreadGroup here.
     */
    public static void init(Context context) {
        // get old handler
        Thread t = Thread.currentThread();
        Thread.UncaughtExceptionHandler oldHandler = t.getUncaughtExceptionHandler();

        // set the txtr uncaught exception handler as new handler and save the
        // old handler to delegate to at the end of the uncaughtException Method
        TxtrUncaughtExceptionHandler handler = new TxtrUncaughtExceptionHandler(context, oldHandler);
        t.setUncaughtExceptionHandler(handler);
    }

    private TxtrUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler oldHandler) {
        mContext = context;
        mOldHandler = oldHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The crash time is recorded first, so it is stored even if the heap dump below fails.
        Settings.getInstance(mContext).setTimeOfLastAppCrash(System.currentTimeMillis());

        TxtrApplication app = (TxtrApplication) mContext;
        // A heap dump is written only in debug mode, only for OutOfMemoryError, and only when the
        // SD card setting is on. The file name uses a fresh timestamp, for example
        // 1400000000000_dump.hprof.
        if (app.getAppConfig().isDebugModeEnabled() && throwable instanceof OutOfMemoryError) {
            try {
                if (Settings.getInstance(mContext).isUseSdCard()) {
                    Debug.dumpHprofData("/sdcard/" + mContext.getString(R.string.sdcard_cache_directory) + "/"
                                    + System.currentTimeMillis() + "_dump.hprof"
                    );
                }
            } catch (IOException e) {
                Log.e(this, "Error while creating dumpMemory file due to a OutOfMemoryError. ", e);
            }
        }

        // let other uncaught exception handlers (for example default
        // for error alert dialog) do the work
        mOldHandler.uncaughtException(thread, throwable);
    }
}
