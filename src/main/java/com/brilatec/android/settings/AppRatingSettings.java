/*
 * Keeps app-rating state in shared preferences through the Settings helpers: a suppress flag, when
 * the rating dialog was last shown, a bought-book counter, and a list of app launch times. Launch
 * times are kept as one string of millisecond values joined by semicolons. storeAppLaunchTimestamp
 * appends to that string, cleanAppLaunchTimestamps drops entries outside a time window, and
 * getAppLaunchTimestampCount counts what remains.
 */
package com.brilatec.android.settings;

import android.content.Context;

public class AppRatingSettings extends Settings {

	private static AppRatingSettings instance = null;

	private static final String KEY_DONT_SHOW_APP_RATING_DIALOG = "dont_show_app_rating_dialog";
	private static final String KEY_APP_RATING_DIALOG_LAST_SHOWN = "app_rating_dialog_last_shown";
    private static final String KEY_NUMBER_OF_BOUGHT_BOOKS = "number_of_bought_books";
    private static final String KEY_APP_LAUNCH_TIMESTAMPS = "app_launch_timestamps";

	/**
	 * Lazily creates one shared instance, separate from the one Settings.getInstance keeps. The
	 * first caller's context is kept, and the obsolete-key cleanup done by Settings.getInstance
	 * does not run here.
	 */
	public synchronized static AppRatingSettings getInstance(Context context) {

		if (instance == null) {
			instance = new AppRatingSettings(context);
		}

		return instance;
	}

	public AppRatingSettings(Context context) {
		super(context);
	}


	/**
	 * The value is stored under the don't-show key, so passing true suppresses the dialog, because
	 * shouldAppRatingDialogBeShown negates it. An unset key reads as false, so the dialog is shown
	 * by default.
	 */
	public void setDontShowAppRatingDialog(boolean showDialog) {
		setBoolean(KEY_DONT_SHOW_APP_RATING_DIALOG, showDialog);
	}

	public boolean shouldAppRatingDialogBeShown() {
		return !getBoolean(KEY_DONT_SHOW_APP_RATING_DIALOG);
	}

	public void setTimeAppRatingDialogLastShown(long timestamp) {
		setLong(KEY_APP_RATING_DIALOG_LAST_SHOWN, timestamp);
	}

	public long getTimeAppRatingDialogWasLastShown() {
		return getLong(KEY_APP_RATING_DIALOG_LAST_SHOWN);
	}
	
    public int getNumberOfBoughtBooks() {
        return getInt(KEY_NUMBER_OF_BOUGHT_BOOKS);
    }

    /**
     * Reads and then writes without locking; an unset counter reads as 0, so the first call stores
     * 1.
     */
    public void increaseNumberOfBoughtBooks() {
        setInt(KEY_NUMBER_OF_BOUGHT_BOOKS, getNumberOfBoughtBooks() + 1);
    }

    public void storeAppLaunchTimestamp() {
        String time = Long.toString(System.currentTimeMillis());
        
        String timestamps = getAppLaunchTimestamps();
        // Starting a fresh string when nothing is stored avoids a leading separator.
        if (timestamps != null && timestamps.length()>0) {
            timestamps = timestamps + ";" + time;
        } else {
            timestamps = time;
        }
        
        setAppLaunchTimestamps(timestamps);
    }
    
    public int getAppLaunchTimestampCount() {
        int appTimestamps = 0;
        String ts = getAppLaunchTimestamps();
        if (ts == null) {
            appTimestamps = 0;
        } else {
            // Each semicolon-separated entry counts as one launch.
            String[] timestampsArray = ts.split(";");
            appTimestamps = timestampsArray.length;
        }
        
        return appTimestamps;
    }
    
    private String getAppLaunchTimestamps() {
        return getString(KEY_APP_LAUNCH_TIMESTAMPS);
    }
    
    private void setAppLaunchTimestamps(final String timestamps) {
        setString(KEY_APP_LAUNCH_TIMESTAMPS, timestamps);
    }
    
    /**
     * cleans old timestamps
     * @param milliesToCountAppLaunches time from now in milliseconds, older timestamps will be deleted
     */
    public void cleanAppLaunchTimestamps(final long milliesToCountAppLaunches) {
        String ts = getAppLaunchTimestamps();
        if (ts != null) {
            final String[] timestampsArray = ts.split(";");
            // Example: with now at 10000 and a window of 3000, the start is 7000, and a stored
            // "5000;8000;9500" becomes "8000;9500". An entry of exactly 7000 would also be
            // dropped, because the test is strictly greater.
            final long timeperiodStart = System.currentTimeMillis() - milliesToCountAppLaunches;
            final StringBuilder timestamps = new StringBuilder(""); 
            
            for (final String t : timestampsArray) {
                // Each entry must parse as a long; a non-numeric entry throws
                // NumberFormatException.
                long launchTime = Long.parseLong(t);
                if (launchTime > timeperiodStart) {
                    if (timestamps.length() > 0) {
                        timestamps.append(";");
                    }
                    timestamps.append(t);
                }
            }
            setAppLaunchTimestamps(timestamps.toString());
        }
    }

}
