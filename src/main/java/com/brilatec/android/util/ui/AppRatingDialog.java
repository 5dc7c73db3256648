/*
 * Shows a non-cancelable dialog asking the user to rate the app, with Rate now, Later and Never
 * buttons, and forwards the chosen button to an optional listener. The constructor builds the
 * whole dialog up front, using string resources that take the app's rating name as a format
 * argument. After that, show() attaches it through the activity's support fragment manager and
 * dismiss() closes it. A listener can be set at any time before a click.
 */
package com.brilatec.android.util.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.brilatec.android.R;
import com.brilatec.android.TxtrAlertDialogFragment;

public class AppRatingDialog {
	/**
	 * The button ids are the DialogInterface constants, so the switch below can match the `which`
	 * value the dialog passes to onClick.
	 */
	private static final int BUTTON_RATE_NOW = DialogInterface.BUTTON_POSITIVE;
	private static final int BUTTON_NEVER = DialogInterface.BUTTON_NEGATIVE;
	private static final int BUTTON_LATER = DialogInterface.BUTTON_NEUTRAL;
	
	FragmentActivity mFragmentActivity;
	DialogActionListener mDialogActionListener;
	TxtrAlertDialogFragment mDialog;

	/**
	 * Listener for dialog actions
	 */
	public interface DialogActionListener {
		public void onRateNowSelected();
		public void onLaterSelected();
		public void onNeverSelected();
	}

	public AppRatingDialog(FragmentActivity activity) {
		mFragmentActivity = activity;

		String appName = activity.getString(R.string.app_name_rating);
		String message = activity.getString(R.string.googlePlayRatingDialogText, appName);
		String title = activity.getString(R.string.googlePlayRatingDialogTitle, appName);
		mDialog = new TxtrAlertDialogFragment(activity);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		// The back key and outside taps cannot close the dialog, so the user has to pick one of
		// the three buttons.
		mDialog.setCancelable(false);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read at click time, so one set after construction still works;
				// with none set, the click is ignored.
				if (mDialogActionListener != null) {
					switch (which) {
					case BUTTON_RATE_NOW:
						mDialogActionListener.onRateNowSelected();
						break;
					case BUTTON_LATER:
						mDialogActionListener.onLaterSelected();
						break;
					case BUTTON_NEVER:
						mDialogActionListener.onNeverSelected();
						break;
					}
				}
			}
		};
		// All three buttons share one listener, which tells them apart by `which`.
		mDialog.setNegativeButton(R.string.buttonLabelNever, clickListener);
		mDialog.setNeutralButton(R.string.buttonLabelLater, clickListener);
		mDialog.setPositiveButton(R.string.buttonLabelRateNow, clickListener);
	}

	public void setDialogActionListener(DialogActionListener dialogActionListener) {
		mDialogActionListener = dialogActionListener;
	}

	public void show() {
		mDialog.show(mFragmentActivity.getSupportFragmentManager(), "AppRatingDialog");
	}
	
	public void dismiss() {
		mDialog.dismiss();
	}
}
