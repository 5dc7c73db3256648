/*
 * Formats the feedback address resource with a country code: the user nature's code in lowercase,
 * or "int" when there is no service or user nature, or when the code is "wo".
 */
package com.brilatec.android.utils;

import android.content.Context;

import com.brilatec.android.R;
import com.brilatec.android.services.UserService;

public class VerificationEmailHelper {
	
	public static String getFeedbackEmailAddress(Context context, UserService userService) {
		String chop = "int";
		if (userService != null && userService.getUserNature() != null) {
			chop = userService.getUserNature().getCountryCode().toLowerCase();
		}
		if (chop.equals("wo")) {
			chop = "int";// worldwide maps to "int"
			return context.getString(R.string.feedback_email_address, chop);
		} else {
			return context.getString(R.string.feedback_email_address, chop);
		}
	}
	
}
