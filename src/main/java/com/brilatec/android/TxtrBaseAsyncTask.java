package com.brilatec.android;

import android.os.AsyncTask;

/**
 * Base class for AsyncTasks that take care of handling exceptions.
 * 
 */
public abstract class TxtrBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    
    protected Exception mException;
    
    /**
     * Final so every subclass gets the same handling. Any Exception from performTaskInBackground
     * is stored and the result becomes null. Throwables that are not Exceptions pass through
     * uncaught.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        try {
            result = performTaskInBackground(params);
        } catch (Exception e) {
            mException = e;
        }
        return result;
    }

    /**
     * Runs exactly one of onError or continueOnPostExecute. A null result without a stored
     * exception still goes to continueOnPostExecute.
     */
    @Override
    protected final void onPostExecute(Result result) {
        if (mException != null) {
            onError();
        } else {
            continueOnPostExecute(result);
        }
    }

    /**
     * Continue with post processing of this task. Executed from
     * UI-Thread. Takes as parameter result returned from the
     * {@link #performTaskInBackground(Object...)} method.
     */
    protected void continueOnPostExecute(Result result) {
        // optional
    }

    /**
     * Executed from the UI-Thread if an exception happened in {@link #performTaskInBackground(Object...)}.
     */
    protected void onError() {
        // optional
    }

    /**
     * Null until the background work has thrown.
     */
    public final Exception getError() {
        return mException;
    }

    public final boolean errorOccurred() {
        return mException != null;
    }

    /**
     * Perform actual asynchronous task. Executed in background.
     */
    protected abstract Result performTaskInBackground(Params... params) throws Exception;
}
