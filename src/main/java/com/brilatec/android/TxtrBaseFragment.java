package com.brilatec.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.services.BookmarkService;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ServerService;
import com.brilatec.android.services.StoreService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrException;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoTimeoutException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Base for the app's fragments. Each onResume() starts a background load of the local documents
 * and fetchData(), then either reports the error or calls continueOnReady() and marks the fragment
 * ready. Results go to the target fragment, or to the target activity if there is none.
 */
public abstract class TxtrBaseFragment extends DialogFragment implements FragmentResultProcessor {

	/** Development log tag. */
	private static final String TAG = TxtrBaseFragment.class.getSimpleName();

	/** The shared user service. */
	protected UserService userService;
	/** The shared drm service. */
	protected DrmService drmService;
	/** The shared store service. */
	protected StoreService storeService;
	/** The connector to enter server services. */
	protected ServerService serverService;
	/** The analytics service. */
	protected AnalyticsService analyticsService;
	/** The file management service. */
	protected LocalService localService;

	/** The local documents. */
	protected Collection<LocalDocument> documents;
	
	/** The connector to enter bookmark services. */
	protected BookmarkService bookmarkService;
	
	/** The thumbnail download service. */
	protected ThumbnailCacheService thumbnailCacheService;

	/** The main app context. */
	protected TxtrActivity context;

	
	/** 
	 * Flag indicating that this fragment has been resumed at least once. It is reset in {@link #reload()}.
	 */
	protected boolean resumed = false;
	/** 
	 * Flag indicating that the fragment is resumed again after having been resumed before. It is reset in {@link #reload()}.
	 */
	private boolean resuming = false;
	/** 
	 * Flag indicating that the {@link #continueOnReady()} method has been invoked. It should not be set manually.
	 */
	private boolean ready = false;

	//-- Variables needed for the re-load functionality
	/** The exception that occurred, if any. */
	private Exception mError;
	/** Message to be displayed. */
	private String mErrorMessage;
	/** Flag specifying if a result was set. */
	private boolean mResultWasSet;
	/** 
	 * The target activity, that should be notified about fragment results if there is no target fragment.
	 */
	private TxtrActivity mTargetActivity;
	/** The asynchronous task that resumes the fragment after returning to the fragment stack. */
	private ResumeFragmentAsyncTask mResumeFragmentAsyncTask;
	
	/** The target result processor implementation. */
	private FragmentResultProcessorImpl mResultProcessorImpl;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Log.d(this, "onCreate(Bundle)");
		// This is the outermost activity in the parent chain, not necessarily getActivity(). The
		// fragment must already be attached here.
		this.context = getRootActivity();
		this.userService = ((TxtrApplication) getActivity().getApplication())
				.getUserService();
		this.drmService = ((TxtrApplication) getActivity().getApplication())
				.getDrmService();
		this.storeService = ((TxtrApplication) getActivity().getApplication())
				.getStoreService();
		this.serverService = ((TxtrApplication) getActivity().getApplication())
				.getServerService();
		this.bookmarkService = ((TxtrApplication) getActivity().getApplication())
				.getBookmarkService();
		this.analyticsService = ((TxtrApplication) getActivity().getApplication())
				.getAnalyticsService();
		this.localService = ((TxtrApplication) getActivity().getApplication())
				.getLocalService();
		this.thumbnailCacheService = ((TxtrApplication) getActivity().getApplication())
				.getThumbnailCacheService();

		// onStart() and both setResult() overloads use this processor, so none of them may run
		// before onCreate().
		this.mResultProcessorImpl = new FragmentResultProcessorImpl(this);

		// resumed is cleared only by reload(). An instance that was resumed before and is created
		// again counts as resuming.
		if (this.resumed) {
			// Indicate to inheriting classes that the fragment has been reloaded.
			this.resuming = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(this, "onStart()");
		// Handles results queued while this fragment was stopped. onDetach() of a child covers a
		// target that is already resumed.
		processResults();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(this, "onResume()");
		// Every resume starts a fresh load. The field keeps only the latest task, and that is the
		// one onDetach() and reload() cancel.
		mResumeFragmentAsyncTask = new ResumeFragmentAsyncTask();
		mResumeFragmentAsyncTask.execute();
		// Checked before resumed is set, so the first resume leaves resuming false and every later
		// one sets it true.
		if (resumed) {
			// Indicate to inheriting classes that the fragment has been reloaded.
			resuming = true;
		}
		resumed = true;
	}

	/**
	 * Checks if app is currently paused.
	 *
	 * @param context The context. This should be the context of the calling service or activity.
	 * @return <i>true</i> if app is paused; <i>false</i> otherwise
	 */
	public static boolean isAppPaused(Context context){
		// Looks only at the most recent task. Returns true only when its top activity belongs to
		// another package; an empty task list gives false.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		if(!taskInfo.isEmpty()){
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) 
				return true;
		}

		return false;

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(this, "onPause()");

		// Bookmarks are synced only when the user leaves for another app, not when switching
		// fragments inside this one.
		if (isAppPaused(context)) {
			if(bookmarkService != null)
				syncAllBookmarks();
		}

		// Cleared on every pause. It is set again only after the next load succeeds.
		this.ready = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mResumeFragmentAsyncTask != null) {
			// A cancelled AsyncTask does not call onPostExecute, so a detached fragment never runs
			// continueOnReady() or onError().
			mResumeFragmentAsyncTask.cancel(true);
		}
		// A fragment detached without an explicit result reports RESULT_CANCELED to its target.
		if (!mResultWasSet) {
			setResult(Activity.RESULT_CANCELED);
		}
		TxtrActivity activity = (TxtrActivity) getActivity();
		if (activity != null) {
			activity.onDetachFragment(this);
		}
		// The target's onStart() will not run again while it stays resumed, so the result just
		// queued is processed now. The cast requires the target to be a TxtrBaseFragment.
		final TxtrBaseFragment fragment = (TxtrBaseFragment) this.getTargetFragment();
		if (fragment != null && fragment.isResumed()) {
			fragment.processResults();
		}
	}

	/**
	 * Processes fragment results. This is (also) done in {@link #onStart()}.
	 */
	private void processResults() {
		mResultProcessorImpl.processResults();
	}
	
	/**
	 * Sync all bookmarks from server.
	 */
	private void syncAllBookmarks() {
		new TxtrBaseAsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean performTaskInBackground(Void... arg0)
					throws IOException {

				// documents is whatever the last resume load stored. It is still null if no load
				// has run.
				return bookmarkService.syncAll(documents);
			}

			@Override
			protected void continueOnPostExecute(Boolean success) {

				if (!success)
					Log.e(TAG,
							"syncAllBookmarks(): Failed to sync. Returned "
									+ success);
			}

			@Override
			protected void onError() {
				Exception result = getError();
				// Only connectivity and invalid-authentication errors reach the fragment's
				// onError(). That means a toast, and for authentication also a logout. Other
				// errors are only logged.
				if (result instanceof ConnectivityException) {
					Log.e(TAG, "syncAllBookmarks(): No Connection", result);
					TxtrBaseFragment.this.onError(result);
				} else {
					if (result instanceof AuthenticationInvalidTxtrException) {
						TxtrBaseFragment.this.onError(result);
					} else {
						Log.e(TAG,
								"syncAllBookmarks(): " + result.getMessage(),
								result);
					}
				}
			}
		}.execute();
	}

	/**
	 * Retrieves the data needed for this fragment or page.
	 * @throws Exception The exception if something went wrong while retrieving.
	 */
	protected void fetchData() throws Exception{}
	
	/**
	 * Resets the error and resume state and restarts loading the fragment's data.
	 */
	public void reload(){
		Log.d(this, "reload()");
		// Clears the stored error right away, before any new load starts.
		mError = null;
		mErrorMessage = null;
		// With resumed false, the next onResume() does not mark the fragment as resuming.
		resumed = false;
		resuming = false;
		// The load restarts only if a resume has started one before. Before the first onResume()
		// this method only resets state.
		if(mResumeFragmentAsyncTask != null) {
			if(!mResumeFragmentAsyncTask.isCancelled()) {
				mResumeFragmentAsyncTask.cancel(true);
			}
			mResumeFragmentAsyncTask = new ResumeFragmentAsyncTask();
			mResumeFragmentAsyncTask.execute();
		}
	}

	/**
	 * Specifies, how to continue if all asynchronous tasks have finished successfully. After this method has finished, 
	 * the fragment will be marked as ready (see {@link #isReady()}).
	 */
	protected void continueOnReady() {}

	/**
	 * Called when error occurs.
	 *
	 * @param error The exception.
	 */
	protected void onError(Exception error) {
		Log.d(TAG, "onError()");
		// A null error shows nothing.
		if (error != null) {
			Log.e(this, error.getMessage(), error);
			ToastHelper.showErrorToast(getActivity(), mapExceptionToUserMessage(error));
			// The toast is shown first, then the session is ended.
			if (error instanceof AuthenticationInvalidTxtrException)
				logoutAndGoToFirstTimeUse();
		}
	}

	/**
	 * Displays an error message given by a String
	 * @param errorMessage The message.
	 */
	private void showErrorMessage(String errorMessage) {
		Log.e(this, errorMessage);
		ToastHelper.showErrorToast(getActivity(), errorMessage);
	}

	/**
	 * Return true if error occurred.
	 * @return <i>true</i> if error or error message exists; <i>false</i> otherwise.
	 */
	public final boolean errorOccurred() {
		return mError != null || mErrorMessage != null;
	}

	/**
	 * Sets the exception state.
	 * 
	 * @param e The exception.
	 */
	public final void setError(final Exception e) {
		mError = e;
		// The message is derived from the exception so that errorOccurred() and getErrorMessage()
		// agree. It needs an attached activity.
		mErrorMessage = mapExceptionToUserMessage(e);
	}

	/**
	 * Sets the message text. If a an exception was set, it has a higher priority and its message will be displayed.
	 * This method should be used to set an individual message.
	 * 
	 * @param message The error message.
	 */
	public final void setErrorMessage(final String message) {
		mErrorMessage = message;
	}

	/**
	 * Sets the error message for the given identifier.
	 * 
	 * @param messageId
	 *            Message to be displayed (e.g. R.string.messageActionFailed).
	 */
	public final void setErrorMessage(final int messageId) {
		mErrorMessage = getString(messageId);
	}

	/**
	 * Gets the error message text. If a an exception was set, it has a higher priority and its message will be returned.
	 * 
	 * @return String containing the error message.
	 */
	public final String getErrorMessage() {
		// While an exception is set, it is mapped again on every call, and any text from
		// setErrorMessage() is ignored.
		return mError != null ? mapExceptionToUserMessage(mError) : mErrorMessage != null ? mErrorMessage : null;
	}

	/**
	 * Returns true if fragment is in ready state, i.e. if {@link #continueOnReady()} has been invoked after the
	 * asynchronous tasks have finished successfully.
	 * 
	 * @return Indicates whether fragment is ready.
	 */
	public boolean isReady() {
		return this.ready;
	}
	
	/**
	 * Return true if fragment is resuming. This is only the case if the fragment has been loaded at least once an then is reloaded.
	 * 
	 * @return Indicates whether fragment is just loaded a second time.
	 */
	public boolean isResuming() {
		return resuming;
	}

	/**
	 * Dismisses a message dialog.
	 */
	public final void dismissMessageDialog() {
		if (getActivity() instanceof TxtrActivity) {
			((TxtrActivity) getActivity()).dismissProgressMessageDialog();
		}
	}
	
	/**
	 * Dismisses a loading dialog.
	 */
	protected void dismissLoadingDialog() {
		if (getActivity() instanceof TxtrActivity) {
			((TxtrActivity) getActivity()).dismissLoadingDialog();
		}
	}
	
	/**
	 * Shows a loading dialog.
	 */
	public void showLoadingDialog() {
		if (getActivity() instanceof TxtrActivity) {
			((TxtrActivity) getActivity()).showLoadingDialog();
		}
	}

	/**
	 * Maps the {@link Exception} to a user-friendly message to be displayed.
	 * 
	 * @param exception <code>Exception</code> to be mapped.
	 * @return To the exception mapped user friendly message.
	 */
	protected String mapExceptionToUserMessage(final Exception exception) {
		// Used for any exception not matched below, including a TxtrException with a code other
		// than INTERNAL_SERVER_ERROR.
		int mappedId = R.string.messageActionFailed;
		
		if (exception instanceof ConnectivityException) {
			mappedId = R.string.messageNoConnectivity;
		} else if (exception instanceof IoTimeoutException || 
				exception instanceof ConnectTimeoutException) {
			mappedId = R.string.messageTimeoutError;
		}
		else if (exception instanceof AuthenticationInvalidTxtrException) {
			mappedId = R.string.messageTokenIsExpired;
		}
		else if(exception instanceof TxtrException){
			if(((TxtrException)exception).getErrorCode().equals(TxtrException.ErrorCode.INTERNAL_SERVER_ERROR))
				mappedId = R.string.messageInternalServerError;
		}
		// Requires an attached activity.
		return getActivity().getString(mappedId);
		
	}

	/** Async task that loads the local documents and the fragment's data, and afterwards either reports
	 * the error or calls {@link #continueOnReady()}. It is cancelled in {@link #onDetach()}. */
	private class ResumeFragmentAsyncTask extends AsyncTask<Void, Void, Void>  {

		@Override
		protected Void doInBackground(Void... params) {
			// Load local documents.
			if(localService != null) {
				// Written on the background thread and read later by the bookmark sync.
				documents = localService.getLocalDocuments();
			}

			// Each load starts without the error of an earlier one.
			mError = null;
			mErrorMessage = null;

			// Fetch page-specific data if available.
			try {
				fetchData();
			} catch (Exception e) {
				// The exception is stored instead of thrown and reported in onPostExecute.
				mError = e;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			//we check if this Fragment is still part of the Activity before checking if
			//errors occurred because onError() might dismiss the Fragment
			if(isResumed()){
				// Reflects only the error stored during this load.
				if (errorOccurred()) {
					// An exception takes priority. Text set only through setErrorMessage() is
					// shown as it is.
					if(mError != null) {
						onError(mError);
					} else {
						showErrorMessage(mErrorMessage);
					}
				} else {
					// If  ok, display content.
					continueOnReady();
					// Set after continueOnReady() returns, so isReady() is still false while it
					// runs.
					ready = true;
				}
			}
		}

	}

	/** Dismisses the dialog with the specified Id.
	 * @param id the Id of the dialog */
	protected void dismiss(final int id) {
		try {
			// dismissDialog() throws IllegalArgumentException for an id that was never shown with
			// showDialog().
			getActivity().dismissDialog(id);
		} catch (final IllegalArgumentException e) {
			//ignore
		}
	}

	/**
	 * Finishes the fragment, setting RESULT_OK if no result has been set.
	 */
	public void finish() {
		// finish() defaults to RESULT_OK. Because a result is now set, onDetach() does not replace
		// it with RESULT_CANCELED.
		if (!mResultWasSet) {
			setResult(Activity.RESULT_OK);
		}
		// When not attached there is no fragment manager, and popping is skipped.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Returns the main context, and not a child activity context.
	 * @return The main activity of the app.
	 */
	private TxtrActivity getRootActivity() {
		Activity context = this.getActivity();
		// Needs an attached fragment. The cast fails if the root activity is not a TxtrActivity.
		while (context.getParent() != null) {
			context = context.getParent();
		}
		return (TxtrActivity) context;
	}

	/**
	 * Sets the result and passes it to the target fragment or, if there is none, to the target activity.
	 * @param resultCode The results identifier (e.g. Activity.RESULT_OK).
	 */
	public void setResult(final int resultCode) {
		this.setResult(resultCode, null);
	}

	/**
	 * Sets the result and passes it to the target fragment or, if there is none, to the target activity.
	 * @param resultCode 
	 * 			The results identifier (e.g. Activity.RESULT_OK).
	 * @param data 
	 * 			Intent containing the result data.
	 */
	public void setResult(final int resultCode, final Intent data) {
		// Set before delivery, so finish() and onDetach() send nothing more even if no processor
		// receives this result.
		mResultWasSet = true;

		// A target fragment takes precedence over the target activity.
		FragmentResultProcessor processor = mTargetActivity;
		final TxtrBaseFragment fragment = (TxtrBaseFragment) getTargetFragment();
		if (fragment != null) {
			processor = fragment;
		}
		if (processor != null) {
			// The request code is the one stored by setTargetFragment() or setTargetActivity().
			processor.setResult(getTargetRequestCode(), resultCode, data);
		}
	}

	/**
	 * Hands a result of a subfragment to this fragment's result processor.
	 */
	@Override
	public void setResult(final int requestCode, final int resultCode, final Intent resultData) {
		mResultProcessorImpl.setResult(requestCode, resultCode, resultData);
	}

	/**
	 * Overwrite this method to handle the defined results of started subfragments.
	 * This will only be called if this fragment was a target fragment for a subfragment.
	 * @param requestCode The requestCode of the fragment (defined on startFragmentForResult())
	 * @param resultCode The resultCode (e.g. Activity.RESULT_OK)
	 * @param data The Intent bundle containing data from subfragment (e.g. nothing or a string value).
	 */
	@Override
	public void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
		//nothing at the moment
	}

	/**
	 * Starts subfragment.
	 * @param intent The intent specifying the fragment.
	 */
	public void startFragment(final Intent intent) {
		getRootActivity().startFragment(intent);
	}

	/**
	 * Starts subfragment.
	 * @param intent The intent specifying the fragment.
	 * @param addToBackstack Flag indicating whether the fragment should be added to the back stack.
	 */
	public void startFragment(final Intent intent, final boolean addToBackstack) {
		getRootActivity().startFragment(intent, addToBackstack);
	}

	/**
	 * Starts subfragment with this fragment as its target for the result.
	 * @param intent The intent specifying the fragment.
	 * @param requestCode The childs request code that will be returned when the result comes back.
	 */
	public void startFragmentForResult(final Intent intent, final int requestCode) {
		startFragmentForResult(intent, requestCode, true);
	}

	/**
	 * Starts subfragment with this fragment as its target for the result.
	 * @param intent The intent specifying the fragment.
	 * @param requestCode The childs request code that will be returned when the result comes back.
	 * @param addToBackstack Flag indicating whether the fragment should be added to the back stack.
	 */
	public void startFragmentForResult(final Intent intent, final int requestCode, final boolean addToBackstack) {
		// The child's target is this fragment, so its setResult() lands in this fragment's
		// processor under requestCode.
		final TxtrBaseFragment frag = getRootActivity().createFragment(intent.getAction());
		frag.setTargetFragment(this, requestCode);
		getRootActivity().startFragment(frag, intent.getExtras(), addToBackstack, getRootActivity().shouldStartAsDialog(intent.getAction()));
	}

	/**
	 * Sets the target activity, which receives the results reported via {@link #setResult(int, Intent)}.
	 * @param activity the target activity.
	 * @param requestCode the request code of the value which should be returned to the activity.
	 */
	public void setTargetActivity(final TxtrActivity activity, final int requestCode) {
		// Clearing the target fragment sends results to the activity, while the request code is
		// still stored for getTargetRequestCode().
		this.setTargetFragment(null, requestCode);
		mTargetActivity = activity;
	}

	/**
	 * Returns target activity, which receives the results reported via {@link #setResult(int, Intent)}.
	 * @return The target activity.
	 */
	public TxtrActivity getTargetActivity() {
		return mTargetActivity;
	}

	/**
	 * Logs out and goes to the first time use screen.
	 */
	private void logoutAndGoToFirstTimeUse() {
		// context is the root activity found in onCreate().
		context.logOutAndGoToFirstTimeUse();
	}

}
