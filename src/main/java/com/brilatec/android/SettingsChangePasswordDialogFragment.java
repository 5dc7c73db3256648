/*
 * Changes the signed-in user's password. fetchData loads the password policy from the first user
 * nature, hands the services to the login-failure dialogs, and reads the user name.
 * continueOnReady builds the policy hint. The change button runs two tasks in a row: the first
 * loads the billing-address names, user name and email so the new password can be checked against
 * the policy, and only if that check passes does changePassword send the request. When the user
 * confirms a success, the user is logged out and signed in again with the new password before the
 * fragment closes.
 */
package com.brilatec.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilatec.android.controller.LoginFailedDialogController;
import com.brilatec.android.services.UserService.UserServiceException;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.android.ui.PasswordEditView;
import com.brilatec.android.utils.ValidationUtils;
import com.brilatec.connector.User;
import com.brilatec.connector.UserManager.PasswordChangeResultCode;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrUserUtils;
import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.UserNature;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SettingsChangePasswordDialogFragment extends
		TxtrBaseDialogFragment {

	private static final String TAG = SettingsChangePasswordDialogFragment.class
			.getSimpleName();

	private Button mButtonChangePassword;
	private Button mButtonCancel;
	private PasswordEditView newPass;
	private EditText newPassRetype;
	private EditText oldPass;

	/**
	 * Set in onActivityCreated and passed to ValidationUtils.verifyInput.
	 */
	private TxtrActivity context;

	/**
	 * Read in fetchData and used after a successful change to sign in again with the new password;
	 * it stays null if the lookup failed.
	 */
	private String userName;
	private PasswordPolicy mPasswordPolicy;

	private TextView mPasswordHintTextView;

	private LoginFailedDialogs mLoginFailedDialogs;
	private LoginFailedDialogController mLoginFailedDialogController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setTitle(R.string.change_password_header);

		return inflater.inflate(R.layout.settings_change_password, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		context = (TxtrActivity) getActivity();

		mLoginFailedDialogs = new LoginFailedDialogs(getActivity());
		mLoginFailedDialogController = new LoginFailedDialogController(
				mLoginFailedDialogs, getActivity());
		mLoginFailedDialogs
				.setDialogActionListener(mLoginFailedDialogController);

		mButtonChangePassword = (Button) getView().findViewById(
				R.id.changePasswordButton);
		mButtonCancel = (Button) getView().findViewById(
				R.id.changePasswordButtonCanncel);

		newPass = (PasswordEditView) getView().findViewById(R.id.newPassword);
		newPassRetype = (EditText) getView()
				.findViewById(R.id.confirmPassword);
		oldPass = (EditText) getView().findViewById(
				R.id.confirmationPassword);

		mPasswordHintTextView = (TextView) getView().findViewById(
				R.id.settingsUserAccountPasswordHintTextView);
		// The hint is shown only while the new-password field has focus.
		newPass.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPasswordHintTextView.setVisibility(View.VISIBLE);
				} else {
					mPasswordHintTextView.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The listener fires only on focus changes, so the starting state is set here by hand.
		mPasswordHintTextView.setVisibility(newPass.hasFocus() ? View.VISIBLE
				: View.INVISIBLE);

		mButtonChangePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This task only gathers data for validation. When the check passes, the loading
				// dialog shown here stays up through changePassword, which shows none of its own.
				new TxtrBaseAsyncTask<Void, Void, Void>() {

					String firstName = null;
					String lastName = null;
					// Within the task this field hides the fragment's userName, so the fragment's
					// value from fetchData is left unchanged.
					String userName = null;
					String email = null;

					@Override
					protected void onPreExecute() {
						SettingsChangePasswordDialogFragment.this
								.showLoadingDialog();
					}

					@Override
					protected Void performTaskInBackground(Void... arg0)
							throws IOException {
						Map<String, String> billingAddress = userService
								.getBillingAddress();
						User user = userService.getUser();
						// A null billing address or user leaves the matching values null when they
						// are handed to verifyInput.
						if (billingAddress != null) {
							firstName = TxtrUserUtils
									.getFirstName(billingAddress);
							lastName = TxtrUserUtils
									.getLastName(billingAddress);
						}
						if (user != null) {
							userName = user.getUserName();
							email = user.getEmail();
						}
						return null;
					}

					@Override
					protected void continueOnPostExecute(Void result) {

						String confirmPassword = newPassRetype.getText()
								.toString();

						// The PasswordEditView itself is passed rather than its text, alongside
						// the retyped text.
						Boolean inputIsValid = ValidationUtils.verifyInput(
								context, mPasswordPolicy, email, userName,
								firstName, lastName, newPass, confirmPassword);
						if (inputIsValid) {
							changePassword();
						} else {
							cleanInput();
							dismissLoadingDialog();
						}
					}

					@Override
					protected void onError() {
						dismissLoadingDialog();
						Exception error = getError();
						// Only an invalid-authentication error reaches the fragment's onError; any
						// other failure is logged, and no dialog tells the user.
						if (error instanceof AuthenticationInvalidTxtrException) {
							SettingsChangePasswordDialogFragment.this
									.onError(error);
						} else {
							Log.e(TAG,
									"ButtonSubmit - onClickListener(): failed getting billing address",
									error);
						}
					}
				}.execute();
			}
		});

		mButtonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void fetchData() throws Exception {
		super.fetchData();

		List<UserNature> userNatures = userService.getUserNatures();
		// Requires at least one user nature; an empty list throws IndexOutOfBoundsException out of
		// fetchData.
		mPasswordPolicy = userNatures.get(0).getPasswordPolicy();
		newPass.setPasswordPolicy(mPasswordPolicy);

		mLoginFailedDialogs.setServices(userService, localService);
		mLoginFailedDialogController.setServices(userService, localService,
				serverService);

		userService.invalidateCache(false);

		// An IOException is only logged, which leaves userName null for the later
		// re-authentication.
		try {
			userName = userService.getUser().getUserName();
		} catch (IOException e) {
			Log.e(TAG, "retrieving userName failed", e);
		}
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		// With minimum length 8 and one required character class, the text is the length hint,
		// then ".", then the common hint; with 3 classes, the character-types hint replaces the
		// ".".
		if (mPasswordPolicy != null) {
			mPasswordHintTextView
					.setText(getString(R.string.hintPasswordLength,
							mPasswordPolicy.getMinimumLength())
							+ (mPasswordPolicy
									.getRequiredNumberOfCharacterClasses() > 1 ? getString(
									R.string.hintPasswordCharacterTypes,
									mPasswordPolicy
											.getRequiredNumberOfCharacterClasses())
									: ".")
							+ getString(R.string.hintPasswordCommon));
		}
	}

	private void changePassword() {
		// The token is read on the calling thread before the task starts.
		final String token = userService.getToken();
		new TxtrBaseAsyncTask<Void, Void, PasswordChangeResultCode>() {

			@Override
			protected PasswordChangeResultCode performTaskInBackground(
					Void... arg0) throws IOException {
				return userService.changeCurrentPassword(token, oldPass
						.getText().toString(), newPass.getPassword().toString());
			}

			@Override
			protected void continueOnPostExecute(PasswordChangeResultCode result) {
				// Same routing as the email change: null shows the generic failure, and LOCKEDOUT
				// or PASSWORD_EXPIRED go to the controller without the loading dialog being
				// dismissed here.
				if (result == null) {
					SettingsChangePasswordDialogFragment.this
							.dismissLoadingDialog();
					showResultDialog(result);
				} else {
					switch (result) {
					case LOCKEDOUT:
						mLoginFailedDialogController
								.handleAccountLocked(userService.getUserNature());
						break;
					case PASSWORD_EXPIRED:
						mLoginFailedDialogController.handlePasswordExpired();
						break;
					default:
						SettingsChangePasswordDialogFragment.this
								.dismissLoadingDialog();
						showResultDialog(result);
						break;
					}
				}
			}

			@Override
			protected void onError() {
				// An invalid-authentication error goes to the fragment's onError with no result
				// dialog; other errors show the generic failure through showResultDialog(null).
				SettingsChangePasswordDialogFragment.this.dismissLoadingDialog();
				Exception error = getError();
				if (error instanceof AuthenticationInvalidTxtrException) {
					SettingsChangePasswordDialogFragment.this.onError(error);
				} else {
					Log.e(TAG, "changePassword(): request failed", error);
					showResultDialog(null);
				}
			}

		}.execute();

	}

	/**
	 * Message-only dialog: SUCCESS and PASSWORD_MISMATCH have their own text; null and all other
	 * codes show the failure message.
	 */
	public void showResultDialog(final PasswordChangeResultCode result) {
		String msg = null;

		if (result != null) {
			switch (result) {
			case SUCCESS:
				msg = getString(R.string.change_password_ok);
				break;

			case PASSWORD_MISMATCH:
				msg = getString(R.string.change_password_invalid);
				break;
			default:
				msg = getString(R.string.change_password_failure);
				break;
			}
		} else {
			msg = getString(R.string.change_password_failure);
		}

		TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(
				getActivity());
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.buttonLabelOk,
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// On success the server cache is invalidated, the user is logged out and
						// then signed in again with the fetched name and new password; a
						// UserServiceException is only logged and the fragment still finishes.
						if (result == PasswordChangeResultCode.SUCCESS) {
							serverService.invalidateCache(true);
							userService.logout(null);
							try {
								userService.authentifyUser(userName, newPass
										.getPassword().toString());
							} catch (UserServiceException e) {
								Log.e(TAG, "change password failed", e);
							}
							finish();
						}
						// Clear password entries
						cleanInput();
					}
				});
		dialog.show(getFragmentManager(), "PasswordChangedResultDialog");
	}

	/**
	 * Clears all three password fields, including the policy-aware view.
	 */
	private void cleanInput() {
		newPassRetype.setText("");
		oldPass.setText("");
		newPass.setPassword("");
	}
}
