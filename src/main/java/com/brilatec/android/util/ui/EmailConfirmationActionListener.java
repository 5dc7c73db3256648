package com.brilatec.android.util.ui;

import android.content.Intent;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.services.UserService;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.connector.User;
import com.brilatec.connector.UserManager;

/**
 * A class that is used to handle email verification related dialogs.
 * The receiving caller has to fill the following data as needed:
 * In any case the account data has to be set via setAccountData
 * In case of external authentication the authentication service name, external user id
 * and token have to be supplied via setExternalAccountData
 */
public class EmailConfirmationActionListener implements EmailConfirmationDialogs.DialogActionListener {
	/**
	 * Identifies the change-email result in onFragmentResult. It must differ from other request
	 * codes used with the same activity.
	 */
	private static final int CHANGE_EMAIL_REQUEST = 333;
	private TxtrActivity mActivity;

	private EmailConfirmationDialogs mEmailConfirmationDialogs;

	private String mAuthenticationServiceName;
	private String mExternalUserId;
	private String mExternalToken;
	private boolean mExternalAccountDataAvailable;

	private long mUserId;
	private String mPassword;
	private String mEmail;
	private String mPendingEmail;
	/**
	 * These flags record which setter was called. The account fields are meaningless until
	 * mAccountDataAvailable is true.
	 */
	private boolean mAccountDataAvailable;

	private UserService mUserService;

	public EmailConfirmationActionListener(TxtrActivity activity, EmailConfirmationDialogs emailConfirmationDialogs) {
		mActivity = activity;
		mEmailConfirmationDialogs = emailConfirmationDialogs;
	}

	public void setServices(UserService userService) {
		mUserService = userService;
	}

	/**
	 * account must be non-null. Its pending email may be null or the literal "null", which
	 * requestEmailVerification handles.
	 */
	public void setAccountData(User account, String password) {
		mUserId = account.getUserID();
		mPassword = password;
		mEmail = account.getEmail();
		mPendingEmail = account.getPendingVerificationEmail();
		mAccountDataAvailable = true;
	}

	public void setAccountData(long userId, String password, String email, String pendingEmail) {
		mUserId = userId;
		mPassword = password;
		mEmail = email;
		mPendingEmail = pendingEmail;
		mAccountDataAvailable = true;
	}

	public void setExternalAccountData(String authenticationServiceName, String externalUserId, String externalToken) {
		mAuthenticationServiceName = authenticationServiceName;
		mExternalUserId = externalUserId;
		mExternalToken = externalToken;
		mExternalAccountDataAvailable = true;
	}

	/**
	 * Gets called when a fragment that has been started for result exits, and needs an activity result handler
	 * @param requestCode Request code. Identifies the fragment / the result handler
	 * @param resultCode Result code.
	 * @param data Data. Currently not used for change email requests
	 * @return True if the result has been handled, false otherwise.
	 */
	public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Other request codes return false so another handler can take them.
		if (requestCode == CHANGE_EMAIL_REQUEST) {
			handled = true;
			// If the change-email step ended without a login, the external sign-in flow cannot
			// continue and the activity closes.
			if (!mUserService.isAuthentified()) {
				finishActivityWhenExternal();
			}
		}
		return handled;
	}

	/**
	 * Called when the resend verification link button of the not verified email dialog has been clicked
	 * Results are shown in an email verification request result dialog
	 */
	@Override
	public void onResendConfirmation() {
		requestEmailVerification();
	}

	/**
	 * Called when the enter new email button of the email address required dialog has been clicked
	 * Change email dialog to be shown next
	 */
	@Override
	public void onEnterEmail() {
		launchChangeEmail();
	}

	/**
	 * Called when the edit email button of the not verified email dialog has been clicked
	 * Change email dialog to be shown next
	 */
	@Override
	public void onEditEmail() {
		launchChangeEmail();
	}

	/**
	 * Called when the confirm button of the not verified email dialog has been clicked
	 * Results are shown in a verification email request result dialog
	 */
	@Override
	public void onConfirm() {
		requestEmailVerification();
	}

	/**
	 * Called when the email address required not now button has been clicked, does nothing here
	 */
	@Override
	public void onEmailAddressRequiredNotNow() {
	}

	/**
	 * Called when the email address required cancel button has been clicked,
	 * finishes the activity if not authenticated and external.
	 */
	@Override
	public void onEmailAddressRequiredCancel() {
		if (!mUserService.isAuthentified()) {
			finishActivityWhenExternal();
		}
	}

	/**
	 * Called when the email address not confirmed not now button has been clicked, does nothing here
	 */
	@Override
	public void onEmailAddressNotConfirmedNotNow() {
	}

	/**
	 * Called when the email address not confirmed cancel button has been clicked,
	 * finishes the activity if not authenticated and external.
	 */
	@Override
	public void onEmailAddressNotConfirmedCancel() {
		if (!mUserService.isAuthentified()) {
			finishActivityWhenExternal();
		}
	}

	/**
	 * Called when the verification request result has been confirmed,
	 * finishes the activity if not authenticated and external.
	 */
	@Override
	public void onVerificationRequestResultOk() {
		if (!mUserService.isAuthentified()) {
			finishActivityWhenExternal();
		}
	}

	/**
	 * Called when the email verification time is over, logs out and resumes first use.
	 */
	@Override
	public void onEmailVerificationExpiredOk() {
		mActivity.logOutAndGoToFirstTimeUse("verified.email.period.expired");
	}

	private void finishActivityWhenExternal() {
		// Both account and external data are required. Password-only flows never finish the
		// activity from here.
		if (mAccountDataAvailable && mExternalAccountDataAvailable) {
			mActivity.finish();
		}
	}

	private void launchChangeEmail() {
		Intent lastFragmentIntent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CHANGEEMAIL");
		// Extras are added only for data that was set, so the change-email screen must cope with
		// them being absent.
		if (mAccountDataAvailable) {
			lastFragmentIntent.putExtra("current.email", mEmail);
			lastFragmentIntent.putExtra("userid", mUserId);
		}
		if (mExternalAccountDataAvailable) {
			lastFragmentIntent.putExtra("external.token", mExternalToken);
			lastFragmentIntent.putExtra("external.userid", mExternalUserId);
		}
		mActivity.startFragmentForResult(lastFragmentIntent, CHANGE_EMAIL_REQUEST);
	}

	private void requestEmailVerification() {
		String emailToVerify = mEmail;
		// the pending verification email may be null even when set in the account, use the normal email then
		if (mPendingEmail != null && mPendingEmail.length() > 0 && !mPendingEmail.equals("null")) {
			emailToVerify = mPendingEmail;
		}
		// A final copy is needed so the anonymous task can capture it.
		final String emailForVerification = emailToVerify;
		TxtrBaseAsyncTask<Void, Void, UserManager.EmailChangeResultCode> backgroundTask = new TxtrBaseAsyncTask<Void, Void, UserManager.EmailChangeResultCode>() {

			@Override
			protected void onPreExecute() {
				mActivity.showLoadingDialog();
			}

			@Override
			protected UserManager.EmailChangeResultCode performTaskInBackground(Void... params) {
				// Stays null when not logged in and no account data was set. That case is reported
				// as the generic failure (code 1).
				UserManager.EmailChangeResultCode result = null;
				// A logged-in session takes precedence over stored credentials. Otherwise,
				// external credentials are preferred over the password.
				if (mUserService.isAuthentified()) {
					result = mUserService.requestEmailVerification();
				} else if (mAccountDataAvailable) {
					if (mExternalAccountDataAvailable) {
						result = mUserService.requestUserEmailVerificationWithExternalCredentials(mUserId, mAuthenticationServiceName,
								mExternalUserId, mExternalToken, emailForVerification);
					} else {
						result = mUserService.requestUserEmailVerification(mUserId, mPassword, emailForVerification);
					}
				}
				return result;
			}

			@Override
			protected void continueOnPostExecute(UserManager.EmailChangeResultCode result) {
				mActivity.dismissLoadingDialog();
				String feedbackEmail = VerificationEmailHelper.getFeedbackEmailAddress(mActivity, mUserService);
				// Dialog codes follow from these checks: 0 for success or pending confirmation, 2
				// for email in use, 3 for password mismatch, and 1 for anything else, including
				// null.
				if (result != null && (UserManager.EmailChangeResultCode.SUCCESS.equals(result) || UserManager.EmailChangeResultCode.SUCCESS_PENDING_CONFIRMATION.equals(result))) {
					mEmailConfirmationDialogs.showEmailVerificationRequestResultDialog(0, emailForVerification, feedbackEmail);
				} else if (result != null && UserManager.EmailChangeResultCode.EMAIL_IN_USE.equals(result)) {
					mEmailConfirmationDialogs.showEmailVerificationRequestResultDialog(2,
							emailForVerification, feedbackEmail);
				} else if (result != null && UserManager.EmailChangeResultCode.PASSWORD_MISMATCH.equals(result)) {
					mEmailConfirmationDialogs.showEmailVerificationRequestResultDialog(3,
							emailForVerification, feedbackEmail);
				} else {
					mEmailConfirmationDialogs.showEmailVerificationRequestResultDialog(1,
							emailForVerification, feedbackEmail);
				}

			}
		};

		backgroundTask.execute();
	}

}
