/*
 * Reacts to login failures by showing the matching dialog or, for a locked account or expired
 * password, by logging the signed-in user out and restarting the first-time flow instead. It also
 * listens to the dialogs, running password-reset requests in a background task and reporting the
 * outcome through a result dialog. setServices must be called before a locked account, expired
 * password or reset request is handled, since those paths use the user and server services.
 */
package com.brilatec.android.controller;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ServerService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;

import java.io.IOException;

public class LoginFailedDialogController implements LoginFailedDialogs.DialogActionListener {
    private UserService mUserService;
    private LocalService mLocalService;
    private ServerService mServerService;

    private FragmentActivity mActivity;
    private LoginFailedDialogs mLoginFailedDialogs;

    public LoginFailedDialogController(LoginFailedDialogs loginFailedDialogs, FragmentActivity activity) {
        mActivity = activity;
        mLoginFailedDialogs = loginFailedDialogs;
    }

    public void setServices(UserService userService, LocalService localService, ServerService serverService) {
        mUserService = userService;
        mLocalService = localService;
        mServerService = serverService;
    }

    public void handleAuthenticationFailure() {
        mLoginFailedDialogs.showLoginFailedDialog();
    }

    public void handleAccountLocked(UserNature userNature) {
        // The dialog appears only when no user was authenticated; otherwise the activity is
        // already finishing and the first-time screen receives the reason as an extra.
        if (!logoutAndGoToFTU("account.locked")) {
            mLoginFailedDialogs.showAccountLockedDialog(userNature);
        }
    }

    public void handlePasswordExpired() {
        if (!logoutAndGoToFTU("password.expired")) {
            mLoginFailedDialogs.showPasswordExpiredDialog();
        }
    }

    public void handleForgotPassword() {
        mLoginFailedDialogs.showForgotPasswordDialog();
    }

    /**
     * Returns true only when an authenticated user was logged out; the extra name becomes a
     * boolean true flag on the first-time intent, carrying why that screen was opened.
     */
    private boolean logoutAndGoToFTU(String extra) {
        if (!mUserService.isAuthentified()) {
            return false;
        }
        // make sure you invalidate cache, logout and reset everything to go back in FTU
        mServerService.invalidateCache(true);
        mUserService.logout(null);

        Intent intent = new Intent(
                "com.brilatec.android.intent.action.SHOW_FIRST_TIME");
        intent.putExtra(extra, true);
        // Restricting the intent to this app's package keeps the implicit action from resolving to
        // another app's activity.
        intent.setPackage(mActivity.getPackageName());
        mActivity.startActivity(intent);
        // Finishing removes this activity from the back stack, so back does not return to it after
        // the logout.
        mActivity.finish();

        return true;
    }

    @Override
    public void onAccountLockedDialog() {
        // Nothing to do here.
    }

    /**
     * An expired-password dialog leads straight into the reset dialog.
     */
    @Override
    public void onPasswordExpiredDialog() {
        mLoginFailedDialogs.showResetPasswordDialog();
    }

    @Override
    public void onRequestPasswordReset(final String userName, final UserNature userNature) {
        // userNature must not be null, since its name is read before the task starts; the two
        // execute arguments arrive as params[0] and params[1] in the background call.
        new TxtrBaseAsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                ((TxtrActivity) mActivity).showLoadingDialog();
            }

            @Override
            protected Void performTaskInBackground(String... params) throws IOException {
                // perform request password reset operation
                mUserService.requestPasswordResetByNature(params[0], params[1]);
                return null;
            }

            // Both outcome paths close the loading dialog and the reset dialog before the result
            // dialog, which gets 1 on success and 0 on failure.
            @Override
            protected void continueOnPostExecute(Void result) {
                // SUCCESS
                ((TxtrActivity) mActivity).dismissLoadingDialog();
                mLoginFailedDialogs.dismissResetPasswordDialog();
                mLoginFailedDialogs.showResultDialog(1);
            }

            @Override
            protected void onError() {
                // FAILURE
                ((TxtrActivity) mActivity).dismissLoadingDialog();
                Log.e(LoginFailedDialogController.this, "onRequestPasswordReset(): " + getError().getMessage(), getError());
                mLoginFailedDialogs.dismissResetPasswordDialog();
                mLoginFailedDialogs.showResultDialog(0);
            }
        }.execute(userName, userNature.getName().toString());
    }

    /**
     * Retrying simply reopens the same reset dialog for another attempt.
     */
    @Override
    public void onResetPasswordTryAgain() {
        mLoginFailedDialogs.showResetPasswordDialog();
    }
}
