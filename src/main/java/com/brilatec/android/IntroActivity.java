package com.brilatec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.android.utils.StrictModeHelper;

import de.akquinet.android.androlog.Log;

/**
 * First Activity (Introduction).<br>
 * For initialization of all other components.
 */
public abstract class IntroActivity extends TxtrActivity {
    /**
     * time splash shown before starting app.
     */
    public static final long SPLASH_DURATION = 3000;

    /**
     * Activity in pause-state when true, running otherwise.
     */
    protected boolean isPaused = false;

    /**
     * Whether no books are available in the library.
     */
    protected static boolean isLibraryEmpty = false;

    /**
     * Kept so onPause can cancel forwarding. It stays null until a subclass starts the task.
     */
    protected AsyncTask<Void, Void, Boolean> sleepAndForwardTask;

    // ********************************************************************************************************************

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate so Log is initialized before anything in super.onCreate can
        // use it.
        initLogging(this);
        super.onCreate(savedInstanceState);

        // If this activity is not the root of the task, then finish it.
        if (!isTaskRoot()) {
            // A second instance on top of an existing task closes at once, without a layout or any
            // change to application state.
            finish();
        } else {
            TxtrApplication app = (TxtrApplication) getApplication();
            StrictModeHelper.initStrictMode(app.getAppConfig());
            // Each fresh start at the task root clears this flag before the intro layout is shown.
            app.setReadDrmProtectedBookFailed(false);
            setContentView(R.layout.intro);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        // Cancel forwarding task on pause.
        if (sleepAndForwardTask != null && sleepAndForwardTask.getStatus() != AsyncTask.Status.FINISHED) {
            // true interrupts the running thread, so a task sleeping before forwarding stops. A
            // task that has already FINISHED is left alone.
            sleepAndForwardTask.cancel(true);
            Log.i(this, "Cancelled forwarding.");
        }
    }

    /**
     * Initialize the logging.
     *
     * @param context
     *            the context
     */
    private static void initLogging(final Context context) {
        // Read and prepare logging configuration.
        Log.init(context);
    }

    // ********************************************************************************************************************

    /**
     * Sleep a while and then forward to the next activity.
     *
     * Needs to be implemented by custom behaviour.
     */
    protected abstract void forwardToNextActivity();

    /**
     * Function to check authentication preconditions. if current user exists and if token exists user is authenticated
     *
     * @return boolean authentication
     */
    protected boolean isAuthenticated() {
        // Both token and user must be present; either one null counts as not authenticated.
        return UserServiceUtils.getCurrentToken(this) != null && UserServiceUtils.getCurrentUser(this) != null;
    }
}
