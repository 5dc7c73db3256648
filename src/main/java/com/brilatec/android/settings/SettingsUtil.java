/*
 * Reports a feedback analytics event, then builds a send intent whose recipient comes from a
 * string resource formatted with the user's country code and whose subject comes from another
 * resource, and starts it. If no activity can handle the intent, an error toast is shown in place
 * of the uncaught ActivityNotFoundException.
 */
package com.brilatec.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.brilatec.android.R;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.entities.UserNature;

/**
 * Helper class for Settings related operations,
 * not related to UI.
 * 
 */
public class SettingsUtil {

	public static void sendFeedbackIntent(Activity context, AnalyticsService analyticsService, UserNature userNature) {
		analyticsService.reportGeneralEvent("/settings/feedback");
        Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
        feedbackIntent.setType("plain/text");
        // The country code fills the format argument of the address resource, so each country can
        // map to its own feedback address; the result is trimmed before use as the single
        // recipient.
        final String emailAddress = context.getString(R.string.feedback_email_address, userNature.getCountryCode());
        if (emailAddress != null) {
            feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress.trim() });
        }
        final String emailSubject = context.getString(R.string.feedback_email_subject);
        if (emailSubject != null) {
        	feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }
        try {
			context.startActivity(feedbackIntent);
		} catch (ActivityNotFoundException e) {
			ToastHelper.showErrorToast(context, "No email client found.");
		}
	}
	
}
