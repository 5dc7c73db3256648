/*
 * Collects a new email address for the account and sends the change request. onActivityCreated
 * reads the arguments and decides whether the user signs in with Facebook credentials, which hides
 * the password field. It also wires the buttons and the login-failure dialogs. fetchData hands the
 * services to those dialogs, and continueOnReady prefills the current address. A valid submit
 * hides the keyboard and runs changeEmailAddress, whose background task picks one of three
 * userService calls. Lockout and password-expiry results go to the controller; every other result
 * goes to showResultDialog, which closes the fragment only on a success code.
 */
package com.brilatec.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brilatec.android.controller.LoginFailedDialogController;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.android.utils.ValidationUtils;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.connector.UserManager.EmailChangeResultCode;

import de.akquinet.android.androlog.Log;

import java.io.IOException;

public class SettingsChangeEmailDialogFragment extends TxtrBaseDialogFragment {

    private static final String TAG = SettingsChangeEmailDialogFragment.class
            .getSimpleName();

    private EditText mCurrentEmail;
    private EditText mNewEmail;
    private EditText mNewEmailRetype;
    private EditText mCurrentPassword;

    /**
     * The Facebook user id and token come from the "external.userid" and "external.token"
     * arguments and are used only on the external-credentials request path.
     */
    private String mFacebookToken;
    private String mFacebookUserID;
    private boolean mIsFacebookUser;

    private LoginFailedDialogs mLoginFailedDialogs;
    private LoginFailedDialogController mLoginFailedDialogController;
    /**
     * Defaults to 0 when the "userid" argument is missing; it is sent only on the Facebook request
     * and the unauthenticated verification request.
     */
    private long mUserID;
    /**
     * Taken from the "current.email" argument; when non-null it wins over the signed-in user's
     * stored address in continueOnReady.
     */
    private String mPendingEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A DialogFragment has no Dialog when it is embedded as a plain fragment, so the title is
        // set only when it is shown as a dialog.
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.change_email_header));
        }

        return inflater.inflate(R.layout.settings_change_email, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        context = (TxtrActivity) getActivity();

        Bundle parameters = getArguments();

        // Without arguments the fields keep their defaults: not a Facebook user, user id 0, no
        // pending email, so the password field stays visible.
        if (parameters != null) {
            mPendingEmail = parameters.getString("current.email");
            mUserID = parameters.getLong("userid", 0);
            mFacebookUserID = parameters.getString("external.userid");
            mFacebookToken = parameters.getString("external.token");
            // Both values must be non-empty, so a token "abc" with an empty user id still counts
            // as a password user.
            mIsFacebookUser = mFacebookToken != null
                    && mFacebookToken.length() > 0
                    && mFacebookUserID != null
                    && mFacebookUserID.length() > 0;
        }
        // The controller listens to the dialogs' actions; neither can act until fetchData gives
        // them the services.
        mLoginFailedDialogs = new LoginFailedDialogs(getActivity());
        mLoginFailedDialogController = new LoginFailedDialogController(
                mLoginFailedDialogs, getActivity());
        mLoginFailedDialogs
                .setDialogActionListener(mLoginFailedDialogController);

        mCurrentEmail = (EditText) getView().findViewById(
                R.id.currentEmailAddress);
        mNewEmail = (EditText) getView().findViewById(R.id.newEmailAddress);
        mNewEmailRetype = (EditText) getView().findViewById(
                R.id.newEmailAddressRetype);
        mCurrentPassword = (EditText) getView().findViewById(
                R.id.confirmPassword);

        View confirmPassword = getView().findViewById(
                R.id.confirmPasswordContainer);

        Button buttonSubmit = (Button) getView().findViewById(
                R.id.changeEmailButtonConfirm);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Facebook users have no visible password field, so null is validated instead of
                // whatever text the hidden field holds.
                String password = null;
                if (!mIsFacebookUser) {
                    password = mCurrentPassword.getText().toString();
                }
                // A missing current-email view is passed as null rather than dereferenced.
                boolean inputIsValid = ValidationUtils.verifyChangeEmailInput(
                        context,
                        mCurrentEmail != null ? mCurrentEmail.getText()
                                .toString() : null, mNewEmail.getText()
                                .toString(), mNewEmailRetype.getText()
                                .toString(), password);

                if (inputIsValid) {
                    // The keyboard is closed through the password field's window token before the
                    // request starts.
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mCurrentPassword.getWindowToken(), 0);
                    changeEmailAddress();
                } else {
                    // Only the password is cleared on invalid input; both new-address fields keep
                    // what the user typed.
                    cleanInput();
                }
            }
        });

        Button buttonCancel = (Button) getView().findViewById(
                R.id.changeEmailButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Visibility is set after the arguments are parsed, so it matches mIsFacebookUser.
        confirmPassword.setVisibility(mIsFacebookUser ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();

        // The services are read only after super.fetchData has run, and both the dialogs and the
        // controller need them before a lockout or expiry result can be handled.
        mLoginFailedDialogs.setServices(userService, localService);
        mLoginFailedDialogController.setServices(userService, localService,
                serverService);
    }

    @Override
    public void continueOnReady() {
        // Priority: the pending address from the arguments, then the signed-in user's stored
        // address; an IOException is logged and treated as no address.
        String storedEmailAddress = null;
        if (mPendingEmail != null) {
            storedEmailAddress = mPendingEmail;
        } else if (userService.isAuthentified()) {
            try {
                storedEmailAddress = userService.getUser().getEmail();
            } catch (IOException e) {
                Log.e(TAG,
                        "Failed to retrieve user's email address:: " + e);
            }
        }

        // A known address is shown read-only and focus jumps to the new address; an empty or
        // missing one leaves the field editable with a hint so the user enters it.
        if (storedEmailAddress != null && storedEmailAddress.length() > 0) {
            mCurrentEmail.setText(storedEmailAddress);
            mCurrentEmail.setEnabled(false);
            mNewEmail.requestFocus();
        } else {
            mCurrentEmail.setHint(R.string.change_email_no_email_set_hint);
            mCurrentEmail.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void changeEmailAddress() {

        new TxtrBaseAsyncTask<Void, Void, EmailChangeResultCode>() {

            @Override
            protected void onPreExecute() {
                SettingsChangeEmailDialogFragment.this.showLoadingDialog();
            }

            @Override
            protected EmailChangeResultCode performTaskInBackground(
                    Void... params) {

                EmailChangeResultCode result;
                // Three request paths: Facebook users send the "FACEBOOK" provider with the
                // external id and token; signed-in users send their password; anyone else sends
                // mUserID with the password for a verification request.
                if (mIsFacebookUser) {
                    result = userService
                            .requestUserEmailVerificationWithExternalCredentials(
                                    mUserID, "FACEBOOK", mFacebookUserID,
                                    mFacebookToken, mNewEmail.getText()
                                            .toString());
                } else {
                    if (userService.isAuthentified()) {
                        result = userService.changeEmailAddress(
                                mCurrentPassword.getText().toString(),
                                mNewEmail.getText().toString());
                    } else {
                        result = userService
                                .requestUserEmailVerification(
                                        mUserID,
                                        mCurrentPassword.getText()
                                                .toString(),
                                        mNewEmail.getText().toString());
                    }
                }
                return result;
            }

            @Override
            protected void continueOnPostExecute(EmailChangeResultCode result) {
                // A null result skips the switch, which would throw on null, and shows the generic
                // error dialog.
                if (result == null) {
                    SettingsChangeEmailDialogFragment.this
                            .dismissLoadingDialog();
                    showResultDialog(result);
                } else {
                    switch (result) {
                    // LOCKEDOUT and PASSWORD_EXPIRED are handed to the controller, and the loading
                    // dialog is not dismissed on these branches.
                    case LOCKEDOUT:
                        mLoginFailedDialogController
                                .handleAccountLocked(userService.getUserNature());
                        break;
                    case PASSWORD_EXPIRED:
                        mLoginFailedDialogController.handlePasswordExpired();
                        break;
                    default:
                        SettingsChangeEmailDialogFragment.this
                                .dismissLoadingDialog();
                        showResultDialog(result);
                        break;
                    }
                }
            }
        }.execute();

    }

    /**
     * Maps the result code to a title and a message. Null and any code not listed fall back to the
     * generic error; the two HTML messages may contain links, hence setMessageWithLink.
     */
    private void showResultDialog(final EmailChangeResultCode result) {
        CharSequence msg;
        int title;
        if (result == null) {
            title = R.string.genericError;
            msg = getString(R.string.messageActionFailed);
        } else {
            switch (result) {
            case SUCCESS:
                title = R.string.change_email_message_title_success;
                msg = getString(R.string.change_email_message_success);
                break;
            case SUCCESS_PENDING_CONFIRMATION:
                title = R.string.change_email_message_title_success_pending_confirmation;
                // The new address and the feedback address are formatted into the string and then
                // parsed as HTML.
                msg = Html.fromHtml(getString(
                        R.string.change_email_message_success_pending_confirmation,
                        mNewEmail.getText(),
                        VerificationEmailHelper.getFeedbackEmailAddress(context,
                                userService)));
                // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day, and it is passed only when the
                // user is signed in.
                if (userService.isAuthentified()) {
                    Settings.getInstance(context)
                            .updateEmailConfirmationNextShown(24 * 60 * 60 * 1000L);
                }
                break;
            case EMAIL_IN_USE:
                title = R.string.emailConfirmationLoginEmailInUseTitle;
                msg = Html
                        .fromHtml(getString(
                                R.string.emailConfirmationLoginEmailInUse,
                                VerificationEmailHelper
                                        .getFeedbackEmailAddress(context,
                                                userService)));
                break;
            case PASSWORD_MISMATCH:
                title = R.string.emailConfirmationPasswordMismatchTitle;
                msg = getString(R.string.emailConfirmationPasswordMismatch);
                break;
            default:
                title = R.string.genericError;
                msg = getString(R.string.messageActionFailed);
                break;
            }
        }
        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(
                getActivity());
        dialog.setMessageWithLink(msg);
        dialog.setTitle(title);
        OnClickListener okAction = new OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // OK and cancel behave alike: the fragment finishes only on SUCCESS or
                // SUCCESS_PENDING_CONFIRMATION, and the password is cleared in every case.
                if (result == EmailChangeResultCode.SUCCESS
                        || result == EmailChangeResultCode.SUCCESS_PENDING_CONFIRMATION) {
                    finish();
                }
                cleanInput();
            }
        };
        dialog.setPositiveButton(R.string.buttonLabelOk, okAction);
        OnCancelListener cancelAction = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (result == EmailChangeResultCode.SUCCESS
                        || result == EmailChangeResultCode.SUCCESS_PENDING_CONFIRMATION) {
                    finish();
                }
                cleanInput();
            }
        };
        dialog.setOnCancelListener(cancelAction);
        dialog.show(getFragmentManager(), "EmailChangedResultDialog");
    }

    /**
     * Only the password field is cleared; the email fields are left as they are.
     */
    private void cleanInput() {
        mCurrentPassword.setText("");
    }
}
