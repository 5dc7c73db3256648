package com.brilatec.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;

import com.facebook.android.Facebook;
import com.brilatec.android.dialogs.AdobeDeactivateDialog;
import com.brilatec.android.dialogs.RatingAppDialog;
import com.brilatec.android.dialogs.TxtrAlertDialog;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.services.BookmarkService;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ServerService;
import com.brilatec.android.services.StoreService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.EmailConfirmationActionListener;
import com.brilatec.android.util.ui.EmailConfirmationDialogs;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.connector.User;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrException;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoTimeoutException;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Base activity for all TXTR activities.
 */
public abstract class TxtrActivity extends FragmentActivity implements FragmentResultProcessor, TxtrAlertDialog.DialogCallbacks {

    private static final String TAG = TxtrActivity.class.getSimpleName();

    private static UserService sUserService = null;
    /**
     * Managed-dialog id for the progress dialog. Subclasses must not reuse it for their own
     * showDialog ids.
     */
    private static final int PROGRESS_DIALOG_WITH_MESSAGE = 25689;

    /**
     * Values 2 and 3 lie above Activity.RESULT_FIRST_USER, so they do not clash with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_FINISHED = 2;
    public static final int RESULT_FAILURE = 3;

    /**
     * Indicates whether the activity has been ready to interact with the user.
     **/
    private boolean mReady;

    /**
     * Indicates whether the {@link #onResume()} method has been called before or not.
     */
    private boolean mResumed = false;

    /**
     * Set to true when the activity is reloaded through {@link #reload()}.
     */
    private boolean mReloading = false;

    /**
     * Indicates whether the activity is currently being resumed.
     */
    private boolean mResuming = false;

    // Components
    protected BookmarkService bookmarkService;
    protected Activity context;
    protected UserService userService;
    protected DrmService drmService;
    protected StoreService storeService;
    protected ServerService serverService;
    protected AnalyticsService analyticsService;
    protected LocalService localService;
    protected ThumbnailCacheService thumbnailCacheService;

    /**
     * Documents cached in {@link #syncResume()}.
     **/
    protected Collection<LocalDocument> documents;
    private AlertDialog mDialogInPreparation;
    protected int mDialogIdInPreparation;

    private ResumeActivityAsyncTask mResumeActivityAsyncTask;

    private String mDialogMessage;
    private ProgressDialog mLoadingDialog;

    /**
     * Stores the exception if an error occurred during execution
     * of {@link #fetchData()}.
     */
    private Exception mError;
    private String mErrorMessage;

    private FragmentResultProcessorImpl mResultProcessorImpl;

    // Dialog flags
    private boolean mDisplayInformationDialogs = false;

    private EmailConfirmationActionListener mEmailConfirmationActionListener;
    private EmailConfirmationDialogs mEmailConfirmationDialogs;

    // cached user
    private User mUser;

    /**
     * Ordinals serve as TxtrAlertDialog ids, so reordering the constants changes the ids the
     * callbacks compare against.
     */
    protected  enum Dialogs{
        APP_RATING_DIALOG
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate(savedInstanceState)");

        // Show the home icon in the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        userService = ((TxtrApplication) getApplication()).getUserService();


        // Only the first activity to be created sets the static reference. Later activities never
        // overwrite it.
        if (sUserService == null) {
            sUserService = userService;
        }


        drmService = ((TxtrApplication) getApplication()).getDrmService();
        storeService = ((TxtrApplication) getApplication()).getStoreService();
        serverService = ((TxtrApplication) getApplication()).getServerService();
        bookmarkService = ((TxtrApplication) getApplication()).getBookmarkService();
        analyticsService = ((TxtrApplication) getApplication()).getAnalyticsService();
        localService = ((TxtrApplication) getApplication()).getLocalService();
        thumbnailCacheService = ((TxtrApplication) getApplication()).getThumbnailCacheService();

        mEmailConfirmationDialogs = new EmailConfirmationDialogs(this);
        mEmailConfirmationActionListener = new EmailConfirmationActionListener(this, mEmailConfirmationDialogs);
        mEmailConfirmationDialogs.setDialogActionListener(mEmailConfirmationActionListener);

        // mResumed is set only by onResume or setResumed. If it is already true here, the activity
        // is treated as resuming.
        if (mResumed) {
            mResuming = true;
        }

        context = getContext(this);


        //
        // Initialize fragment result processor
        //
        mResultProcessorImpl = new FragmentResultProcessorImpl(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // mResuming is computed from the old mResumed before the flag is set. The first onResume
        // therefore reports "not resuming" and every later one reports "resuming". Swapping these
        // two lines would make even the first resume look like a return.
        mResuming = mResumed;
        mResumed = true;

        syncResume();
        scheduleAsyncResume();
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        // Dismisses the progress dialog and marks the activity not ready until the next resume
        // task completes.
        dismissLoadingDialog();
        mReady = false;

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Stopping the task first keeps onPostExecute from touching a destroyed activity.
        stopAsyncResume();

        if (documents != null) {
            documents.clear();
            documents = null;
        }

        super.onDestroy();
    }


    /**
     * Checks if the activity has been ready to interact with the user
     * (at the {@link TxtrActivity#continueOnReady()} execution moment.
     *
     * @return <code>true</code> if was ready, <code>false</code> otherwise.
     */
    public boolean isReady() {
        return mReady;
    }


    /**
     * Changes the resumed flag.
     *
     * @param resumed The new resumed flag value
     */
    public void setResumed(boolean resumed) {
        mResumed = resumed;
    }

    /**
     * Checks if the activity is currently being resumed by the system.
     *
     * @return <code>true</code> if the activity is currently being resumed
     */
    public boolean isResuming() {
        return mResuming;
    }


    /**
     * Walks up to the top-level parent for activities embedded in another activity, since dialogs
     * need the outermost window.
     */
    private Activity getContext(Activity context) {
        // Get the most outer context. Important for dialogs
        while (context.getParent() != null) {
            context = context.getParent();
        }

        return context;
    }


    /**
     * Gets the user service.
     *
     * @return Current user service
     */
    public UserService getUserService() {
        return userService;
    }

    /**
     * Gets the static reference to the user service.
     *
     * <b>Use should have good reasons for using this static reference.
     * Always prefer the {@link TxtrActivity#getUserService()} method, which returns
     * the same reference but is more expressive.</b>
     *
     * @return The static reference to the user service.
     */
    public static UserService getUserServiceStatic() {
        return sUserService;
    }

    /**
     * Gets the local service.
     *
     * @return Current local service
     */
    public LocalService getLocalService() {
        return localService;
    }


    /**
     * Gets the server service.
     *
     * @return Current server service
     */
    public ServerService getServerService() {
        return serverService;
    }

    /**
     * Sets the given layout as content and enables the home icon of the Action Bar.
     *
     * @param layoutResID Resource ID of the layout.
     */
    public void setContentViewWithMenuDrawer(int layoutResID) {
        setContentView(layoutResID);
        setActionBarHomeIconEnabled(true);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setActionBarHomeIconEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(enabled);
                actionBar.setDisplayShowHomeEnabled(enabled);
            }
        } else {
            ActionBar supportActionBar = getActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowHomeEnabled(enabled);
            }
        }
    }

    /**
     * Hides root layout until it is revealed by calling {@link #showRootView()}.
     */
    public void hideRootView() {
        // INVISIBLE keeps the content laid out while hidden, so revealing it needs no new layout
        // pass.
        View mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (mRootView != null) {
            mRootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reveals root layout container.
     *
     * @see TxtrActivity#hideRootView()
     */
    public void showRootView() {
        View mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (mRootView != null) {
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the resume flags and throws away any running or finished task. scheduleAsyncResume
     * can then start a fresh fetchData. The flags are set back in
     * ResumeActivityAsyncTask.onPostExecute.
     */
    public void reload() {
        Log.d(TAG, "reload()");

        mReloading = true;
        mResumed = false;
        mResuming = false;

        stopAsyncResume();

        mResumeActivityAsyncTask = null;
        scheduleAsyncResume();
    }

    @Override
    public boolean onSearchRequested() {

        Log.d(TAG, "onSearchRequested()");

        // No app data
        startSearch(null, false, null, false);
        // Starts a search with no app data and reports the request as handled.
        return true;
    }

    /**
     * Logs out, purges deleted documents, resets cached data and shows the
     * first time use screen.
     *
     * @param paramToSet Optional name of a boolean extra set to <code>true</code> on the intent.
     */
    @SuppressLint("CommitPrefEdits")
    public void logOutAndGoToFirstTimeUse(String paramToSet) {
        TxtrApplication app = (TxtrApplication) getApplication();
        boolean loginFacebookActivated = app.getAppConfig().isFacebookEnabled();
        // Facebook data is cleared before logout, and only when Facebook login is enabled in the
        // app config.
        if (loginFacebookActivated)
            cleanFacebookPreferences();

        userService.logout(drmService);
        serverService.invalidateCache(true);

        localService.purgeDeletedDocuments();

        Settings settings = Settings.getInstance(this);
        settings.setActivateDataUsage(false);

        // Clear cached data
        app.setCachedLibraryDocuments(null);
        app.setDeletedBooksPresent(false);

        final Intent intent = new Intent();

        intent.setPackage(getPackageName());
        if (paramToSet != null) {
            intent.putExtra(paramToSet, true);
        }
        intent.setAction("com.brilatec.android.intent.action.SHOW_FIRST_TIME");
        // CLEAR_TOP removes activities above an existing first-time-use screen. finish() removes
        // this one as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    public void logOutAndGoToFirstTimeUse() {
        logOutAndGoToFirstTimeUse(null);
    }

    private void cleanFacebookPreferences() {

        final String facebookID = getResources().getString(R.string.facebook_app_id);
        //clean shared preference
        Settings settings = Settings.getInstance(this);
        settings.setFacebookUserID(null);
        settings.setFacebookUserName(null);
        settings.setFacebookAccessToken(null);
        settings.setFacebookAccessExpires(0);


        // The Facebook logout runs off the UI thread. A failure is only logged, and the local
        // preferences are already cleared by then.
        new TxtrBaseAsyncTask<Void, Void, Void>() {

            @Override
            protected Void performTaskInBackground(Void... params)
                    throws IOException {
                //clean user as social network
                Facebook mFb = new Facebook(facebookID);
                mFb.logout(TxtrActivity.this);
                return null;
            }

            @Override
            protected void onError() {
                Log.e(TxtrActivity.this, this.getError().getMessage(),
                        this.getError());
            }

        }.execute();

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        Log.d(TAG, "onPrepareDialog()");

        // ProgressDialog extends AlertDialog. The id check keeps other managed dialogs untouched.
        // A reused progress dialog gets the current message and is tracked again as
        // mLoadingDialog.
        if (dialog instanceof AlertDialog) {
            switch (id) {
                case PROGRESS_DIALOG_WITH_MESSAGE:
                    if (dialog instanceof ProgressDialog) {
                        mLoadingDialog = (ProgressDialog) dialog;
                        dialog.setTitle("");
                        ((ProgressDialog) dialog).setMessage(mDialogMessage);
                    }
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog()");

        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG_WITH_MESSAGE:
                // The outermost activity is used as the dialog's context.
                mLoadingDialog = DialogFactory.createProgressDialog(context, mDialogMessage);
                dialog = mLoadingDialog;
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    public final void showMessageProgressDialog(final String message) {
        // A new message is ignored while the progress dialog is showing. The UI work is posted
        // with runOnUiThread so this can be called from a background thread.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mDialogMessage = message;

            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        // The managed dialog is dismissed before showDialog so onPrepareDialog
                        // runs again and applies the new mDialogMessage.
                        dismiss(PROGRESS_DIALOG_WITH_MESSAGE);
                        showDialog(PROGRESS_DIALOG_WITH_MESSAGE);
                    }
                }
            });
        }
    }

    /**
     * Shows the loading dialog with the default loading message.
     */
    public void showLoadingDialog() {
        dismissLoadingDialog();
        showMessageProgressDialog(getString(R.string.messageLoading) + "...");
    }


    /**
     * Checks whether verification dialog should be showed or not.
     *
     * @return <code>true</code> if dialog must be displayed.
     */
    public final boolean shallDialogBeShown() {
        Settings settings = Settings.getInstance(this);
        final boolean isReallyFacebookUser;
        // Any failure reading the Facebook ID is treated as "no dialog".
        try {
            isReallyFacebookUser = (settings.getFacebookUserID() != null) && (settings.getFacebookUserID().length() > 0);
        } catch (Exception e) {
            return false;
        }

        boolean problem;
        try {
            User mUser = userService.getUser();
            if (mUser.isEmailVerified())
                return false;

            // A non-Facebook user needs a verification deadline, and a Facebook user needs a
            // pending verification email. A verified email, or any exception while reading the
            // user, means no dialog.
            final boolean defaultMarket = !isReallyFacebookUser && mUser.getEmailVerificationDeadline() != null;
            final boolean facebookPendingMail = isReallyFacebookUser && mUser.getPendingVerificationEmail() != null;
            problem = defaultMarket || facebookPendingMail;
        } catch (Exception e) {
            problem = false;
        }

        return problem;
    }

    /**
     * Reports whether a loading dialog reference is held, not whether it is visible. The reference
     * lives from creation until dismissLoadingDialog.
     */
    public boolean isLoadingDialogShowing() {
        return mLoadingDialog != null;
    }

    public final void dismissProgressMessageDialog() {
        dismiss(PROGRESS_DIALOG_WITH_MESSAGE);
    }

    public void dismissLoadingDialog() {
        dismissProgressMessageDialog();
        mLoadingDialog = null;
    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog with this id was ever shown
     * through showDialog. Dismissing an unknown dialog is therefore a no-op.
     */
    protected void dismiss(int dialogId) {
        try {
            dismissDialog(dialogId);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * This method checks whether to show in-app user rating dialog
     * (only one).
     */
    private void checkAppRating() {
        if (RatingAppDialog.shallBeDisplayed(this, localService)) {
            TxtrAlertDialog dialog = RatingAppDialog.createAppRatingDialog(this, Dialogs.APP_RATING_DIALOG.ordinal());
            dialog.show(getSupportFragmentManager(), "AppRatingDialog");

            // Records when the rating dialog was shown so RatingAppDialog.shallBeDisplayed can
            // space out repeats.
            AppRatingSettings.getInstance(this).setTimeAppRatingDialogLastShown(System
                    .currentTimeMillis());
        }
    }

    /**
     * Checks whether adobe information needs to be manually deactivated in
     * Acrobat and displays a dialog asking the user to do so.
     */
    private void checkAdobeDeactivation() {
        TxtrApplication app = (TxtrApplication) getApplication();
        String deactivatedAdobeID = app.getDeactivatedAdobeID();
        // A null or empty ID means no deactivation is pending.
        if (deactivatedAdobeID == null || deactivatedAdobeID.length() <= 0) {
            return;
        }

        // Show dialog
        if ((userService.isVendorIdAccount() && !app
                .wasDeactivatedAdobeIDVendorID())
                || (!userService.isVendorIdAccount() && app
                .wasDeactivatedAdobeIDVendorID())) {
            AdobeDeactivateDialog dialog = new AdobeDeactivateDialog()
                    .setDeactivatedAdobeIdAccount(deactivatedAdobeID).setIsVendorIdEnabled(
                            app.wasDeactivatedAdobeIDVendorID());
            dialog.show(getSupportFragmentManager(), "AdobeDeactivationDialog");
        }

        // The stored ID is cleared whether or not the dialog was shown, so each deactivation is
        // handled at most once.
        app.setDeactivatedAdobeID("", false);
    }

    /**
     * Checks when user's password will expire.
     *
     * @return Not negative number of days left, or a number <code>less than zero</code> if information
     * is missing.
     */
    private int checkPasswordExpiration() {
        // Returns -1 when there is no cached user, no expiry date, or the warning was already
        // shown within the last day. Returns 0 when the expiry is now or past, otherwise whole
        // days left. Integer division truncates, so an expiry 36 hours away gives 1.
        int expirationDaysLeftInfo = -1;
        if (mUser == null) {
            return expirationDaysLeftInfo;
        }

        Settings settings = Settings.getInstance(this);
        long lastTimeDisplayed = settings.getPasswordExpirationLastShown();

        Date expires = mUser.getPasswordExpiration();
        long now = System.currentTimeMillis();

        if (expires != null && expires.after(new Date(now))) {
            // A stored time of 0 means the warning has never been shown. Otherwise it is repeated
            // at most once per day.
            if (lastTimeDisplayed == 0 || now - lastTimeDisplayed > DateUtils.DAY_IN_MILLIS) {
                // password will expire and no notification has been shown for more than 1 day
                long daysLeft = (expires.getTime() - now) / DateUtils.DAY_IN_MILLIS;
                expirationDaysLeftInfo = Integer.valueOf(Math.round(daysLeft));
            }
        } else if (expires != null && !expires.after(new Date(now))) {
            // password expired
            expirationDaysLeftInfo = 0;
        }

        return expirationDaysLeftInfo;
    }

    /**
     * Checks, if user has verified the email address
     */
    private void checkEmailAddressVerification() {
        if(mUser == null || mEmailConfirmationDialogs == null){
            return;
        }
        Date expires = mUser.getEmailVerificationDeadline();
        long now = System.currentTimeMillis();

        if (expires != null && expires.after(new Date(now))) {
            // verification is required
            handleEmailAddressVerification();
        } else if (expires != null && !expires.after(new Date(now))) {
            mEmailConfirmationDialogs.showEmailVerificationExpiredDialog();
        }

    }


    /**
     * Displays a dialog about how many days left until password will expire or force user to change password
     * immediately.
     *
     * @param daysLeft Days until password will expire.
     */
    private void handlePasswordExpiration(final int daysLeft) {
        // -1 expirationDaysLeftInfo means, there wasn't enough information about
        // password expiration.
        if (daysLeft >= 0) {

            // show warning to change password in the next daysLeft
            if (daysLeft > 0) {
                final Dialog dialog = DialogFactory.createSimpleInfoDialogWithListener(this,
                        getString(R.string.messagePasswordWillExpireHeader),
                        getString(R.string.messagePasswordWillExpire, daysLeft),
                        new Runnable() {

                            @Override
                            public void run() {

                                final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CHANGEPASSWORD");
                                intent.setPackage(getPackageName());
                                startFragment(intent);
                            }
                        });
                dialog.setCancelable(true);
                dialog.show();

                // save that we displayed a message
                Settings settings = Settings.getInstance(this);
                // Without this timestamp the warning would reappear on every resume.
                settings.setPasswordExpirationLastShown(System.currentTimeMillis());
            } else {

                // password expired - log out and show first time use
                userService.logout(drmService);

                final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_FIRST_TIME");
                intent.putExtra("password.expired", true);
                intent.setPackage(getPackageName());
                startActivity(intent);

            }

        }
    }

    /**
     * Displays a dialog about if email address is required, not confirmed or
     * the deadline has expired.
     * <p/>
     * <b>Note: </b>Executes only if the dialogs are enabled.
     *
     * @see #enableInformationDialogs(boolean)
     */
    private void handleEmailAddressVerification() {

        final long now = System.currentTimeMillis();
        final Settings settings = Settings.getInstance(this);
        // A next-shown time still in the future suppresses all email dialogs. A stored 0 or a past
        // time lets them through.
        if (!mDisplayInformationDialogs || mUser == null || mEmailConfirmationDialogs == null ||
                settings.getEmailConfirmationNextShown() - now > 0) {
            return;
        }

        mEmailConfirmationActionListener.setAccountData(mUser, "");

        boolean externalAccount = "FACEBOOK".equals(
                userService.getNameSpace());

        // set next display
        settings.updateEmailConfirmationNextShown(DateUtils.DAY_IN_MILLIS);

        if (mUser.getPendingVerificationEmail() != null && mUser.getPendingVerificationEmail().length() > 0) {

            // show dialog offering resend confirmation
            String feedbackEmail = VerificationEmailHelper.getFeedbackEmailAddress(this, userService);
            mEmailConfirmationDialogs.showResendConfirmationDialog(
                    mUser.getPendingVerificationEmail(), feedbackEmail);
        } else if (mUser.getEmail() == null || mUser.getEmail().length() == 0) {
            // no email address added

            mEmailConfirmationActionListener.setExternalAccountData("FACEBOOK", settings.getFacebookUserID(), settings
                    .getFacebookAccessToken());
            mEmailConfirmationDialogs
                    .showEmailAddressRequiredDialog(
                            userService.isAuthentified(), externalAccount,
                            mUser.getUserName(), mUser.getEmailVerificationDeadline());
        } else {
            // email address added, but not confirmed
            if (!externalAccount) {
                boolean userNameIsEmail = mUser.getEmail().equals(mUser.getUserName());
                mEmailConfirmationDialogs.showEmailAddressNotConfirmedDialog(
                        userService.isAuthentified(), userNameIsEmail,
                        mUser.getUserName(), mUser.getEmail(),
                        mUser.getEmailVerificationDeadline());
            }
        }
    }

    protected void syncResume() {
        documents = localService.getLocalDocuments();

        // Refresh the cached user profile when an information dialog may be due.
        final long now = System.currentTimeMillis();
        final Settings settings = Settings.getInstance(this);
        final long lastEmailConfirmationNextShown = settings.getEmailConfirmationNextShown();
        final long lastPasswordExpirationShown = settings.getPasswordExpirationLastShown();

        // The user profile is reloaded only when one of the time-based dialogs could be due. These
        // are the same conditions checkPasswordExpiration and handleEmailAddressVerification test,
        // so the cache is not invalidated on every resume.
        if (mDisplayInformationDialogs &&
                (lastEmailConfirmationNextShown - now <= 0
                        || lastPasswordExpirationShown == 0
                        || now - lastPasswordExpirationShown > DateUtils.DAY_IN_MILLIS)) {

            userService.invalidateCache(false);
            userService.fillCache();
        }

        try {
            // On IOException mUser keeps the value from an earlier resume, or null on the first
            // one. The checks below then return early.
            mUser = userService.getUser();
        } catch (IOException e) {
            Log.e(this, "syncResume() - getUser() failed: ", e);
        }

        if (mEmailConfirmationActionListener != null) {
            mEmailConfirmationActionListener
                    .setServices(userService);
        }

        // The dialog checks run only for activities that called enableInformationDialogs(true).
        if (mDisplayInformationDialogs) {
            int daysLeft = checkPasswordExpiration();
            handlePasswordExpiration(daysLeft);
            checkEmailAddressVerification();
            checkAppRating();

            // Show an alert dialog with information that the Adobe account needs
            // to be deactivated manually.
            if (userService.isVendorIdEnabled() && userService.getUserName() != null) {
                checkAdobeDeactivation();
            }
        }

        // Data access finished. Display activity layout
        showRootView();
    }

    protected void scheduleAsyncResume() {
        if (mResumeActivityAsyncTask == null) {
            mResumeActivityAsyncTask = new ResumeActivityAsyncTask();
        }

        // The status is read before the task may be replaced. An AsyncTask can be executed only
        // once, so a FINISHED task is swapped for a fresh one. The saved FINISHED status still
        // differs from RUNNING, so the fresh task is started. A PENDING task is started as is, and
        // a RUNNING one is left alone so two fetches never overlap.
        AsyncTask.Status status = mResumeActivityAsyncTask.getStatus();

        if (status == AsyncTask.Status.FINISHED) {
            mResumeActivityAsyncTask = new ResumeActivityAsyncTask();
        }

        if (status != AsyncTask.Status.RUNNING) {
            mResumeActivityAsyncTask.execute();
        }
    }

    /**
     * cancel(true) may interrupt fetchData. A cancelled AsyncTask never calls onPostExecute, so
     * mReady, continueOnReady and the reload flags are not updated by a stopped task. The
     * reference is dropped so the next scheduleAsyncResume builds a new task.
     */
    protected void stopAsyncResume() {
        if (mResumeActivityAsyncTask != null) {
            if (!mResumeActivityAsyncTask.isCancelled()) {
                mResumeActivityAsyncTask.cancel(true);
            }

            mResumeActivityAsyncTask = null;
        }
    }

    private class ResumeActivityAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Errors are reset at the start of every run so a failure from an earlier resume is
            // not reported again.
            mError = null;
            mErrorMessage = null;

            try {
                fetchData();
            } catch (Exception e) {
                setError(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();

            // An exception takes precedence and goes to onError, which subclasses may override. A
            // message alone appears when fetchData called setErrorMessage without throwing.
            if (errorOccurred()) {
                if (mError != null) {
                    onError(mError);
                } else {
                    showErrorMessage(mErrorMessage);
                }
            } else {
                // Resumed
                continueOnReady();
            }

            // mReady becomes true whether fetchData succeeded or failed. It stays true until
            // onPause resets it.
            mReady = true;

            // Completes reload(). The flags cleared there are restored only once the reload's own
            // task has delivered its result, so isResuming() is false while a reload is in flight.
            if (mReloading) {
                mResumed = true;
                mResuming = true;
                mReloading = false;
            }
        }
    }


    /**
     * Asynchronous method called during {@link #onResume()} event.
     * <p/>
     * Executed in a background thread.
     *
     * @throws Exception when some errors occur while running defined activity tasks,
     *                   for example if there is a problem when fetching documents from the network
     */
    public void fetchData() throws Exception {
        // Override this method, always do not-UI related tasks, in a background thread
    }

    /**
     * Continues after the background task is finished.
     * <p/>
     * Executed in UI thread.
     */
    public void continueOnReady() {
        // Override this method, to perform any UI-related task
    }

    /**
     * Callback to handle error having occurred during execution of
     * {@link #fetchData()}.
     * <p/>
     * The thrown exception will be passed in order to process it the
     * way the sub class requires it.
     *
     * @param error Thrown exception.
     */
    public void onError(Exception error) {
        Log.d(TAG, "onError()");

        if (error != null) {
            Log.e(this, error.getMessage(), error);
            ToastHelper.showErrorToast(this, mapExceptionToUserMessage(error));

            // An invalid authentication forces a full logout after the toast.
            if (error instanceof AuthenticationInvalidTxtrException) {
                logOutAndGoToFirstTimeUse();
            }
        }
    }

    /**
     * Checks if an error has occurred during execution of in the {@link #fetchData()}
     * method.
     *
     * @return <code>true</code> if an error occurred, <code>false</code> otherwise.
     */
    public final boolean errorOccurred() {
        return mError != null || mErrorMessage != null;
    }

    private void setError(Exception e) {
        mError = e;
        // Both the exception and its mapped message are kept, so errorOccurred and getErrorMessage
        // agree.
        mErrorMessage = mapExceptionToUserMessage(e);
    }


    /**
     * Gets the exception that occurred during execution of {@link #fetchData()}, if any.
     *
     * @return the resulting error of an execution of the {@link #fetchData()} method,
     * if existing otherwise null.
     */
    public final Exception getError() {
        return mError;
    }

    /**
     * Displays an error message if there is any specified.
     */
    private void showErrorMessage(String errorMessage) {
        Log.e(this, errorMessage);
        ToastHelper.showErrorToast(this, errorMessage);
    }

    /**
     * Stores the message to be displayed if we have an error message
     *
     * @param errorMessage error message to be displayed
     */
    public final void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Stores the message id of the message to be displayed if we have an error message
     *
     * @param errorMessageId Id of the error message to be displayed
     */
    public final void setErrorMessage(final int errorMessageId) {
        mErrorMessage = getString(errorMessageId);
    }

    /**
     * Gets the displayable message of the existing exception, if available. Otherwise null
     * is returned.
     *
     * @return the displayable error message.
     */
    public final String getErrorMessage() {
        // An exception takes precedence, and its message is mapped again on each call. Otherwise
        // the stored message is returned, which may be null.
        return mError != null ?
                mapExceptionToUserMessage(mError) :
                mErrorMessage != null ? mErrorMessage : null;
    }


    /**
     * Maps the exception to a meaningful message for the user.
     *
     * @param error Thrown exception.
     * @return A message for the user that explains the given error.
     */
    protected String mapExceptionToUserMessage(Exception error) {
        int messageId;
        // Checks run in order and the first match wins. Anything unmatched gets the generic
        // action-failed message.
        if (error instanceof ConnectivityException) {
            messageId = R.string.messageNoConnectivity;
        } else if (error instanceof IoTimeoutException ||
                error instanceof ConnectTimeoutException) {
            messageId = R.string.messageTimeoutError;
        } else if (error instanceof AuthenticationInvalidTxtrException) {
            messageId = R.string.messageTokenIsExpired;
        } else if (error instanceof TxtrException &&
                ((TxtrException) error).getErrorCode().equals(TxtrException.ErrorCode.INTERNAL_SERVER_ERROR)) {
            messageId = R.string.messageInternalServerError;
        } else {
            messageId = R.string.messageActionFailed;
        }

        return getString(messageId);
    }

    /**
     * Gets the id of the layout of the current activity.
     *
     * @return default android.R.id.content layout id
     */
    protected int getContentLayoutId() {
        return android.R.id.content;
    }

    /**
     * Returns the fragment as declared in the application meta-data of the AndroidManifest
     *
     * @param intentAction Action the fragment is registered for
     * @return null if no fragment found
     */
    TxtrBaseFragment createFragment(String intentAction) {
        // The manifest meta-data maps an intent action to a fully qualified fragment class name.
        // That class needs a public no-argument constructor. A missing key, an unknown class or a
        // wrong type is logged, and null is returned.
        try {
            final ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String fragmentClassString = bundle.getString(intentAction);
            Class<?> fragmentClass = Class.forName(fragmentClassString);
            return (TxtrBaseFragment) fragmentClass.newInstance();

        } catch (Exception e) {
            Log.e(TAG, "Can't create fragment for action '" + intentAction + "' (" + e.getMessage() + ")", e);
        }
        return null;

    }


    /**
     * Checks, if the given action should be started as dialog.
     *
     * @param intentAction The intent action.
     * @return true, if it should be started as a dialog fragment, false otherwise.
     */
    boolean shouldStartAsDialog(String intentAction) {
        // Looks up a bool resource named after the action plus "_dialog". getIdentifier returns 0
        // when none exists, getBoolean then throws NotFoundException, and the result is false.
        int res = getResources().getIdentifier(intentAction + "_dialog", "bool",
                getPackageName());
        try {
            return getResources().getBoolean(res);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }


    /**
     * Starts the fragment registered for the intent action and passes the extras as arguments
     */
    public void startFragment(Intent intent) {
        startFragment(intent, true);
    }

    public void startFragment(Intent intent, boolean addToBackstack) {
        TxtrBaseFragment frag = createFragment(intent.getAction());
        startFragment(frag, intent.getExtras(), addToBackstack, shouldStartAsDialog(intent.getAction()));
    }


    /**
     * Starts a fragment using the standard container.
     *
     * @param startAsDialog  Defines, if the fragment should be started as a dialog fragment.
     */
    public void startFragment(Fragment fragment, boolean addToBackstack, boolean startAsDialog) {
        startFragment(fragment, null, addToBackstack, startAsDialog);
    }


    /**
     * Starts a fragment in the activity content layout
     *
     * @param fragment         The fragment to be started
     * @param data             fragment arguments Bundle
     * @param addtoBackstack   Indicates if the transaction should be added to the back stack
     * @param startFragmentAsDialog fragment should be started as dialog
     */
    protected void startFragment(Fragment fragment, Bundle data, boolean addtoBackstack, boolean startFragmentAsDialog) {
        // Get current activity root container layout ID
        int layoutId = getContentLayoutId();

        // Cannot add main content fragment if no default layout ID has been provided
        if (layoutId <= 0 && !startFragmentAsDialog) {
            Log.e(TAG, "Can't show fragment. No layout defined.");
        } else {
            startFragment(layoutId, fragment, data, addtoBackstack, startFragmentAsDialog);
        }
    }

    /**
     * Starts a fragment in the activity content layout
     *
     * @param layoutId         the container layout ID
     * @param fragment         the fragment to be started
     * @param data             fragment arguments Bundle
     * @param addtoBackstack   Indicates if the transaction should be added to the back stack
     * @param startFragmentAsDialog fragment should be started as dialog
     */
    protected void startFragment(int layoutId, Fragment fragment, Bundle data, boolean addtoBackstack, boolean startFragmentAsDialog) {

        if (fragment == null) {
            Log.e(TAG, "Can't show fragment. Fragment object is null.");
        } else {


            // Pass arguments to new fragment
            fragment.setArguments(data);

            // The tag is used to insert the fragment in the back stack
            final String tag = fragment.getClass().getSimpleName();

            //build dialogs
            if (fragment instanceof TxtrBaseDialogFragment) {
                ((TxtrBaseDialogFragment) fragment)
                        .setStyle(DialogFragment.STYLE_NORMAL, R.style.TxtrDialogTheme);
            }

            final FragmentManager fragmentManager = getSupportFragmentManager();

            // The dialog flag is honoured only for TxtrBaseDialogFragment. Any other fragment
            // replaces the content container even when startFragmentAsDialog is true.
            if (startFragmentAsDialog && fragment instanceof TxtrBaseDialogFragment) {

                //
                // Start dialog fragment
                //

                final TxtrBaseDialogFragment dialogFragment = (TxtrBaseDialogFragment) fragment;
                // On the back stack, the dialog is what its finish() (popBackStack) closes.
                if (addtoBackstack) {
                    dialogFragment.show(fragmentManager.beginTransaction().addToBackStack(null), tag);
                } else {
                    dialogFragment.show(fragmentManager, tag);
                }
            } else {

                //
                // Start main fragment
                //

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(layoutId, fragment, tag);
                if (addtoBackstack) {
                    // The back-stack entry is unnamed, so it can be popped only by position, not
                    // by name.
                    transaction.addToBackStack(null);
                }
                transaction.commit();

            }


        }
    }

    /**
     * Starts the fragment registered for the intent action and passes the extras as arguments
     *
     * @param intent      Intent that provide the fragment instantiation as well as the
     *                    arguments passed to the fragment
     * @param requestCode Request code that must be used for starting the activity for result
     * @see #startFragmentForResult(Intent, int, boolean)
     */
    public void startFragmentForResult(Intent intent, int requestCode) {
        startFragmentForResult(intent, requestCode, true);
    }


    /**
     * Store a result
     */
    @Override
    public void setResult(int requestCode, int resultCode, Intent resultData) {
        // Results are only stored here. They are delivered when onDetachFragment calls
        // processResults.
        mResultProcessorImpl.setResult(requestCode, resultCode, resultData);
    }


    /**
     * This method should be overwritten in order to handle the incoming
     * result, i.e. update UI, so on
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * This method should be invoked before a fragment become detached. It
     * notifies for a fragment life cycle event
     */
    public void onDetachFragment(TxtrBaseFragment fragment) {
        // Process results if any
        mResultProcessorImpl.processResults();
    }


    /**
     * Starts the fragment registered for the intent action and passes the extras as arguments
     *
     * @param intent      Intent that provide the fragment instantiation as well as the
     *                    arguments passed to the fragment
     * @param requestCode Request code that must be used for starting the activity for result
     * @param addtoBackstack Indicates if the transaction should be added to the backstack
     */
    public void startFragmentForResult(Intent intent, int requestCode, boolean addtoBackstack) {
        // The intent action must be registered in the manifest meta-data, because the created
        // fragment is used directly before startFragment's null check.
        TxtrBaseFragment frag = createFragment(intent.getAction());
        frag.setTargetActivity(this, requestCode);
        startFragment(frag, intent.getExtras(), addtoBackstack, shouldStartAsDialog(intent.getAction()));
    }


    /**
     * Enables/disables information dialogs.
     * <p/>
     * For example Email verification
     * dialogs. This function should be called from all activites which derive from TxtrActivity,
     * which want to display these informations messages.
     *
     * @param displayInformationDialogs if set to <code>true</code> dialogs will be displayed
     */
    protected void enableInformationDialogs(boolean displayInformationDialogs) {
        mDisplayInformationDialogs = displayInformationDialogs;
    }


    /**
     * Gets the analytics service.
     *
     * @return the analytics service
     */
    public AnalyticsService getAnalyticsService() {
        return analyticsService;
    }

    /**
     * Gets the drm service.
     *
     * @return the drm service
     */
    public DrmService getDrmService() {
        return drmService;
    }

    /**
     * Handles back arrow button press specifically for a dialog fragment.
     *
     * @return <code>true</code> if a visible dialog fragment with the given tag was dismissed.
     */
    public boolean handleBackPressForDialogFragment(FragmentManager fragmentManager, String fragmentTag) {
        Fragment dialog = fragmentManager.findFragmentByTag(fragmentTag);
        if (dialog != null && dialog.isVisible()) {

            // Returns true only for a visible TxtrBaseDialogFragment. Other fragments with the tag
            // are left to the caller.
            if (dialog instanceof TxtrBaseDialogFragment) {
                ((TxtrBaseDialogFragment) dialog).onDismissSpecific();
                return true;
            }
        }

        return false;
    }


    // **********************************************************************************************
    // Implementation of TxtrAlertDialog.DialogCallbacks
    // **********************************************************************************************

    @Override
    public void onPositiveButtonClick(int dialogId) {

        // The market: URI needs a store app. Without one, ActivityNotFoundException falls back to
        // the web page. Both the positive and negative answers stop the rating dialog for good.
        if (dialogId == Dialogs.APP_RATING_DIALOG.ordinal()) {
            String appPackage = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackage)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
            }

            AppRatingSettings.getInstance(this).
                    setDontShowAppRatingDialog(true);
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        if (dialogId == Dialogs.APP_RATING_DIALOG.ordinal()) {

            AppRatingSettings.getInstance(this).
                    setDontShowAppRatingDialog(true);
        }
    }

    @Override
    public void onNeutralButtonClick(int dialogId) {
        if (dialogId == Dialogs.APP_RATING_DIALOG.ordinal()) {

            // The neutral answer only postpones the rating dialog by recording a new last-shown
            // time.
            AppRatingSettings.getInstance(this)
                    .setTimeAppRatingDialogLastShown(System.currentTimeMillis());
        }
    }

    /**
     * Animation listener with empty callbacks, for subclasses that need only some of them.
     */
    protected static class AnimationAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
