/*
 * Decides whether to prompt the user to rate the app and builds that prompt. shallBeDisplayed
 * compares counters and timestamps stored in AppRatingSettings with thresholds from the
 * application's rating config. It also scans local documents for reading progress.
 * createAppRatingDialog builds a TxtrAlertDialog with Rate now, Never and Later buttons tagged
 * with the caller's dialog ID. Handling those buttons is left to whoever receives that ID.
 */
package com.brilatec.android.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.entities.LocalDocument;

import java.util.Collection;

public class RatingAppDialog
{
	
	@TargetApi(14)
	public static boolean shallBeDisplayed(Activity activity, LocalService service)
	{
		final AppRatingSettings appRatingSettings = AppRatingSettings.getInstance( activity.getApplicationContext() );
		final AppConfig.AppRatingConfig appRatingConfig = ((TxtrApplication)activity.getApplication() ).getAppConfig().getAppRatingConfig();
		
		final int numberOfBoughtBooks = appRatingSettings.getNumberOfBoughtBooks();
		final int numberOfLaunches = appRatingSettings.getAppLaunchTimestampCount();
		final long timeOfLastAppCrash = appRatingSettings.getTimeOfLastAppCrash();
		final long timeOfLastShowing = appRatingSettings.getTimeAppRatingDialogWasLastShown();
		final long currentTimeStamp = System.currentTimeMillis();
		
		final boolean hasBoughtEnoughBooks = numberOfBoughtBooks >= appRatingConfig.NumberOfBoughtBooks;
		final boolean hasLaunchedEnoughTimes = numberOfLaunches >= appRatingConfig.NumberOfAppLaunches;
		// Computed before the early returns below, so the document scan runs on every call.
		final boolean hasReadEnoughPages = checkReadingProgress(service, appRatingConfig);
		// A value of 0 for timeOfLastShowing means "never shown". The 1000L keeps the arithmetic
		// in long. Example: RemindMeLaterMinutes 60 gives 3,600,000 ms, so a dialog last shown two
		// hours ago is ready again.
		final boolean isDialogReadyForNextLaunch = timeOfLastShowing > 0 && currentTimeStamp - timeOfLastShowing >= appRatingConfig.RemindMeLaterMinutes * 1000L * 60;
		// Strict comparison: the crash window must have fully passed, by more than
		// MinutesToHideRatingAfterCrash minutes.
		final boolean isTimeOfLastAppCrashExpired = currentTimeStamp - timeOfLastAppCrash > appRatingConfig.MinutesToHideRatingAfterCrash * 1000L * 60;

		// Check order matters: the stored opt-out and the crash window veto everything. After
		// that, the reminder interval decides alone for a dialog that was shown before.
		if( !appRatingSettings.shouldAppRatingDialogBeShown() )
		{
			return false;
		}
		
		if( !isTimeOfLastAppCrashExpired )
		{
			return false;
		}

		if( isDialogReadyForNextLaunch )
		{
			return true;
		}
		
		// The dialog was shown before but the interval has not elapsed. The usage thresholds below
		// apply only to a dialog that has never been shown.
		if( timeOfLastShowing > 0 && !isDialogReadyForNextLaunch )
		{
			return false;
		}
		
		// Any one threshold is enough. Example: enough launches suffice even with no books bought.
		return hasBoughtEnoughBooks || hasLaunchedEnoughTimes || hasReadEnoughPages;
	}
	
	/**
	 * Returns true at the first non-preview document whose progress reaches PercentageReadOfABook;
	 * a null or empty collection yields false.
	 */
	private static boolean checkReadingProgress(LocalService localService, AppConfig.AppRatingConfig appRatingConfig)
	{
		Collection<LocalDocument> localDocuments = localService.getLocalDocuments();
		if( localDocuments != null )
		{
			for( final LocalDocument doc : localDocuments )
			{
				if( !doc.isPreview() && doc.getReadingProgress() >= appRatingConfig.PercentageReadOfABook )
				{
					return true;
				}
			}
		}
		return false;
	}

	public static TxtrAlertDialog createAppRatingDialog( Activity activity, int dialogId )
	{
		String appName = activity.getString( R.string.app_name_rating );
		// The rating app name is formatted into both the message and the title.
		String message = activity.getString( R.string.googlePlayRatingDialogText, appName );
		String title = activity.getString( R.string.googlePlayRatingDialogTitle, appName );	
		
		TxtrAlertDialog dialog = new TxtrAlertDialog( activity )
			.setTitle( title )
			.setMessage( message )
			.setPositiveButton( activity.getString( R.string.buttonLabelRateNow ) )
			.setNegativeButton( activity.getString( R.string.buttonLabelNever ) )
			.setNeutralButton( activity.getString( R.string.buttonLabelLater ) )
			.setDialogId( dialogId );
		
		return dialog;
	}
	
}
