/*
 * Shows short plain toasts and long error toasts whose text is tinted red. The Activity overloads
 * pass through a private showToast that posts its work with runOnUiThread, so they can be called
 * from any thread. The Context overload of showErrorToast builds and shows its toast on the
 * calling thread.
 */
package com.brilatec.android.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

	/**
	 * Light red, applied to the toast text of error toasts.
	 */
	private static final int ERROR_COLOR = Color.rgb(255, 100, 100);

	public static void showToast(Activity context, String text) {
		showToast(context, text, false);
	}

	public static void showErrorToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		View v = toast.getView();
		// The tint is applied only when the default toast view is a LinearLayout whose first child
		// is a TextView; otherwise the error toast shows with its default text colour.
		if (v instanceof LinearLayout) {
			LinearLayout layout = (LinearLayout) v;
			if (layout.getChildCount() > 0) {
				View child = layout.getChildAt(0);
				if (child instanceof TextView) {
					TextView tv = (TextView) child;
					tv.setTextColor(ERROR_COLOR);
				}
			}
		}
		toast.show();
	}

	public static void showErrorToast(Activity context, String text) {
		showToast(context, text, true);
	}
	
	/**
	 * The resource is resolved on the calling thread before the toast is posted.
	 */
	public static void showToast(Activity context, int textResource) {
	    showToast(context, context.getString(textResource), false);
	}
	
	public static void showErrorToast(Activity context, int textResource) {
        showToast(context, context.getString(textResource), true);
    }


	private static void showToast(final Activity context, final String text,
			final boolean errorToast) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast;
				// Error toasts stay up for LENGTH_LONG and plain ones for LENGTH_SHORT.
				if (errorToast) {
					toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
					View v = toast.getView();
					if (v instanceof LinearLayout) {
						LinearLayout layout = (LinearLayout) v;
						if (layout.getChildCount() > 0) {
							View child = layout.getChildAt(0);
							if (child instanceof TextView) {
								TextView tv = (TextView) child;
								tv.setTextColor(ERROR_COLOR);
							}
						}
					}
				} else {
					toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				}
                toast.show();
			}
		});
	}

}
