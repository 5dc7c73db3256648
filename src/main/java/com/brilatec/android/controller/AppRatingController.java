package com.brilatec.android.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.util.ui.AppRatingDialog;
import com.brilatec.entities.LocalDocument;

import java.util.Collection;

/**
 * Decides when to show the app rating dialog and records the user's choice in AppRatingSettings.
 */
public class AppRatingController implements AppRatingDialog.DialogActionListener {

    AppRatingDialog mDialog;
    TxtrActivity mActivity; // reference of Activity that needs to host our dialog
    AppRatingSettings mSettings;
    AppConfig.AppRatingConfig mConfig;
    // Needed for some calculations
    LocalService mLocalService;

    /**
     *
     * @param fragmentActivity host activity of dialog.
     *
     */
    public AppRatingController(TxtrActivity fragmentActivity, AppRatingDialog dialog){
        mActivity = fragmentActivity;
        mDialog = dialog;
        dialog.setDialogActionListener(this);
        mSettings = AppRatingSettings.getInstance(fragmentActivity.getApplicationContext());

        TxtrApplication application = (TxtrApplication) fragmentActivity.getApplication();
        mConfig = application.getAppConfig().getAppRatingConfig();
    }

    /**
     * This LocalService is needed for some calculations for the rating dialog.
     * Needs to be set directly by the Activity before using this class.
     * @param localService the LocalService
     */
    public void setLocalService(LocalService localService){
        mLocalService = localService;
    }

    @Override
    public void onLaterSelected() {
        // Update timestamp (which basically is also our time of last rating dialog was shown)
        mSettings.setTimeAppRatingDialogLastShown(System.currentTimeMillis());
    }    

    @Override
    public void onNeverSelected() {
        mSettings.setDontShowAppRatingDialog(true);
    }

    @Override
    public void onRateNowSelected() {
        // Only the market intent is guarded. If the browser fallback also finds no activity, the
        // exception propagates and the dialog is not disabled.
        final String appPackageName = mActivity.getPackageName();
        try {
            //Try Google play
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            //Market is not available, try a browser
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // User rated the app, we can save this in our settings.
        mSettings.setDontShowAppRatingDialog(true);
    }

    /**
     * Call this method in order to show the rating dialog. We don't show
     * this dialog automatically since we don't want to annoy our user.
     *
     * Rating dialog will only be shown if at least one of the following is true
     * (limits taken from the app rating config):
     *  - enough books bought
     *  - enough app launches
     *  - at least one book read far enough
     *
     *  In case of a crash, rating dialog will be delayed for the configured time.
     */
    public void showRatingDialogIfNeeded() {

        // first thing we need to check is if the dialog has been disabled already
        // by the user
        if(!mSettings.shouldAppRatingDialogBeShown())
            return;

        // Get values that we need to check.
        int booksBought = mSettings.getNumberOfBoughtBooks();
        int appLaunches = mSettings.getAppLaunchTimestampCount();

        // Requires setLocalService to have been called, because mLocalService is dereferenced
        // inside this check.
        boolean isReadProgressSufficient = checkReadingProgress();

        long timeOfLastCrash = mSettings.getTimeOfLastAppCrash();
        long timeAppRatingDialogLastShown = mSettings.getTimeAppRatingDialogWasLastShown();
        long currentTimeInMillis = System.currentTimeMillis();

        // see if we are in a timeout period from a crash
        long minutesToHideDialogAfterCrash = mConfig.MinutesToHideRatingAfterCrash*60L*1000;
        // Config values are in minutes and converted to milliseconds. For example, 30 gives
        // 30*60*1000 = 1,800,000 ms. The 60L keeps the product in long arithmetic.
        if(currentTimeInMillis-timeOfLastCrash < minutesToHideDialogAfterCrash)
            return;

        // After the first showing, only the reminder interval matters. The thresholds for bought
        // books, launches and progress are checked only before the dialog has ever been shown.
        if(timeAppRatingDialogLastShown>0){
            long minutesPassedSinceLastShow = currentTimeInMillis-timeAppRatingDialogLastShown;
            // For example, RemindMeLaterMinutes = 1440 requires 86,400,000 ms since the last
            // showing. Equality is enough.
            if(timeAppRatingDialogLastShown>0 && minutesPassedSinceLastShow>=mConfig.RemindMeLaterMinutes*60L*1000){
                // Show dialog
                mDialog.show();
            }
        } else {
            // Check the conditions
            boolean showDialog = (booksBought >= mConfig.NumberOfBoughtBooks) ||
                    (appLaunches >= mConfig.NumberOfAppLaunches) ||
                    isReadProgressSufficient;
            // Reaching any single threshold is enough.
            if(showDialog){
                mDialog.show();
            }
        }
    }

    /**
     * Check if any of the currently installed non-preview books has reached the configured reading progress.
     * @return true if any such book has reached it, false otherwise.
     */
    private boolean checkReadingProgress() {
        Collection<LocalDocument> localDocs = mLocalService.getLocalDocuments();
        // A null collection counts as no books.
        if(localDocs != null){
            for(LocalDocument doc : localDocs){
                // Previews are ignored, and one qualifying book is enough.
                if(!doc.isPreview() && doc.getReadingProgress() >= mConfig.PercentageReadOfABook){
                    return true;

                }
            }
        }
        return false;
    }
}
