/*
 * Static helpers that build or show dialogs: indeterminate progress dialogs, an OK-only info
 * dialog (as a plain AlertDialog or as a shown fragment) and a DRM login dialog. Also holds
 * integer dialog ids for callers.
 */
package com.brilatec.android.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.dialogs.DrmLoginDialog;

public class DialogFactory {
	public final static int BOOKMARK_DIALOG = 7;

	public final static int BOOKMARK_LIST_DIALOG = 8;

	public final static int COLOR_MODE_DIALOG = 4;

	public final static int FONT_SIZE_DIALOG = 3;

	public final static int GOTO_DIALOG = 6;

	public final static int MANAGE_BOOKMARK_DIALOG = 9;

	public final static int TOC_DIALOG = 5;

	/**
	 * With no key listener, the dialog is made non-cancelable by the overload below.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		return createProgressDialog(context, message, null);
	}

	/**
	 * The first back-key event finishes the given activity and is consumed. A repeat count of 0
	 * skips auto-repeat events from a held key. Other keys return false and get default handling.
	 */
	public static ProgressDialog createProgressDialogWithOnBackFinish(
			final Activity activity, String message) {
		return createProgressDialog(activity, message,
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
										 KeyEvent event) {
						boolean consumed = false;
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getRepeatCount() == 0) {
							activity.finish();
							consumed = true;
						}

						return consumed;
					}
				});
	}

	public static ProgressDialog createProgressDialog(
			Context context,
			String message,
			DialogInterface.OnKeyListener onKeyListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		// A supplied key listener replaces the non-cancelable setting, so cancelling is left to
		// the listener and the dialog defaults.
		if (onKeyListener != null) {
			dialog.setOnKeyListener(onKeyListener);
		} else {
			dialog.setCancelable(false);
		}
		return dialog;
	}

    /**
     * The dialog cannot be cancelled; OK first dismisses it, then runs onClick, so onClick must be
     * non-null.
     */
    public static Dialog createSimpleInfoDialogWithListener(Context context,
			String title, String message, final Runnable onClick) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(false)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.buttonLabelOk,
                    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						onClick.run();
					}
				});
		return dialog.create();
	}

	/**
	 * The dialog is shown immediately, not returned. The context is cast, so it must be a
	 * FragmentActivity or a ClassCastException is thrown.
	 */
	public static void createSimpleInfoDialog(Context context, String title, String message) {
        TxtrAlertDialogFragment simpleInfoDialog = new TxtrAlertDialogFragment();
        simpleInfoDialog.setContext(context);
        simpleInfoDialog.setTitle(title);
        simpleInfoDialog.setMessage(message);
        simpleInfoDialog.setPositiveButton(R.string.buttonLabelOk, null);

        FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
        simpleInfoDialog.show(fm, "SimpleInfoDialog");
    }

	/**
	 * The message resource depends on whether the vendor id is enabled.
	 */
	public static void createDRMDialog(TxtrActivity activity, boolean isVendorIdEnabled) {
		if (isVendorIdEnabled) {
			createDRMDialog(R.string.messageCannotReadDrmVendorId, activity, isVendorIdEnabled);
		} else {
			createDRMDialog(R.string.messageCannotReadDrmAdobeId, activity, isVendorIdEnabled);
		}
	}

	public static void createDRMDialogAndFragment(TxtrActivity activity) {
		createDRMDialog(R.string.messageCannotReadDrmAdobeIdNoSettings, activity, false);
	}

	public static void createDRMDialog(int textResource, TxtrActivity activity, boolean isVendorIdEnabled) {
		DrmLoginDialog dialog = new DrmLoginDialog();
		dialog.setMessage(textResource)
				.setIsVendorIdEnabled(isVendorIdEnabled);
		// The DRM dialog goes through the activity's platform fragment manager, not the support
		// manager used by createSimpleInfoDialog.
		dialog.show(activity.getFragmentManager(), "DrmLoginDialog");
	}
}
