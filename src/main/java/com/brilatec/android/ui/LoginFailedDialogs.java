/*
 * Builds and shows the login-related alert dialogs (login failed, account locked, password
 * expired, reset result) and the reset or forgot password dialog on the activity's support
 * fragment manager. Button presses become calls on an optional DialogActionListener, so the caller
 * decides what happens next. Call setServices and setDialogActionListener before showing the reset
 * or forgot dialog, because both are handed to that dialog when it is created. The success result
 * message also reads the user service. The last reset or forgot dialog is kept so it can be
 * dismissed later.
 */
package com.brilatec.android.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.brilatec.android.R;
import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.dialogs.ResetOrForgotPasswordDialog;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.entities.UserNature;

/**
 * Class to display LoginFailedDialogs like 'Login Failed' or 'Account is Locked' dialogs.
 */
public class LoginFailedDialogs {
    
    /**
     * Result codes for showResultDialog, which tests only for SUCCESS, so FAIL and any other value
     * take the failure path.
     */
    public final static int FAIL = 0;
    public final static int SUCCESS = 1;

    private static int storeSelectValue = 0;
        
    /**
     * Most recently created reset or forgot dialog, kept only so dismissResetPasswordDialog can
     * close it; each new show replaces it.
     */
    private ResetOrForgotPasswordDialog mResetPasswordDialog;    

    /**
     * Optional: every callback that forwards to it checks for null first.
     */
    private DialogActionListener mActionListener;

    private FragmentActivity mActivity;
    private UserService mUserService;
    private LocalService mLocalService;

    public LoginFailedDialogs(FragmentActivity activity) {
        mActivity = activity;
    }

    public void setServices(UserService userService, LocalService localService) {
        mUserService = userService;
        mLocalService = localService;
    }

    public void setDialogActionListener(DialogActionListener listener) {
        mActionListener = listener;
    }

    public void showAccountLockedDialog(UserNature userNature) {
        if (mActivity != null && userNature != null) {
            DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        mActionListener.onAccountLockedDialog();
                    }
                }
            };

            // Lockout minutes and attempt count are the first and second format arguments in that
            // order, e.g. 30 minutes after 5 attempts passes 30 then 5, so they must match the
            // string resource.
            String message = String.format(
                mActivity.getString(R.string.messageLoginFailedLockedOutFailure),
                userNature.getLockoutPeriodMinutes(), userNature.getAttempsBeforeLockout());

            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTitle(R.string.messageTitleAccountLocked);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.buttonLabelOk, okAction);

            dialog.show(mActivity.getSupportFragmentManager(), "AccountLockedDialog");
        }
    }

    public void showLoginFailedDialog() {
        if (mActivity != null) {
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTitle(R.string.messageTitleLoginFailed);
            AppConfig appConfig = ((TxtrApplication) mActivity.getApplication()).getAppConfig();
            // The email-only wording is chosen only when email signup is on and migration to it is
            // off; the same condition sets the reset dialog's email mode below.
            if (appConfig.isSignupWithEmailEnabled() && !appConfig.isMigrateToSignupWithEmailEnabled()) {
                dialog.setMessage(R.string.messageLoginFailedSignupWithEmail);
            } else {
                dialog.setMessage(R.string.messageLoginFailed);
            }

            dialog.setPositiveButton(R.string.buttonLabelOk, null);
            dialog.show(mActivity.getSupportFragmentManager(), "LoginFailedDialog");
        }
    }

    public void showPasswordExpiredDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        mActionListener.onPasswordExpiredDialog();
                    }
                }
            };

            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTexts(R.string.messagePasswordExpiredHeader, R.string.messagePasswordExpired);
            dialog.setPositiveButton(R.string.buttonLabelOk, okAction);
            dialog.show(mActivity.getSupportFragmentManager(), "PasswordExpiredDialog");
        }
    }

    public void showForgotPasswordDialog() {
        showResetOrForgotPasswordDialog(R.string.formTitleForgetPassword);
    }

    public void showResetPasswordDialog() {
        showResetOrForgotPasswordDialog(R.string.formTitleResetPassword);
    }

    private void showResetOrForgotPasswordDialog(int titleResId) {
        mResetPasswordDialog = new ResetOrForgotPasswordDialog();

        AppConfig appConfig = ((TxtrApplication) mActivity.getApplication()).getAppConfig();
        // The first argument uses the same email-mode rule as showLoginFailedDialog; both the
        // email and the user name prompt texts are passed along.
        mResetPasswordDialog.init(appConfig.isSignupWithEmailEnabled() && !appConfig.isMigrateToSignupWithEmailEnabled(),
            mActivity.getString(R.string.settingForgetPasswordEnterEmail),
            mActivity.getString(R.string.settingForgetPasswordEnterUserName));

        // The current listener reference is handed over now, so a listener set later through
        // setDialogActionListener does not reach a dialog that is already shown.
        mResetPasswordDialog.setActionListener(mActionListener);
        mResetPasswordDialog.setTitle(mActivity.getString(titleResId));
        mResetPasswordDialog.setServices(mUserService, mLocalService);

        mResetPasswordDialog.show(mActivity.getSupportFragmentManager(), "ResetOrForgotPasswordDialog");
    }

    public void dismissResetPasswordDialog() {
        // Skips the call when no dialog was ever created or the fragment currently holds no
        // dialog.
        if (mResetPasswordDialog != null && mResetPasswordDialog.getDialog() != null) {
            mResetPasswordDialog.dismiss();
        }
    }

    public void showResultDialog(int result) {
        if (mActivity != null) {
            DialogInterface.OnClickListener okButtonBehaviour = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };

            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTitle(R.string.settingForgetPasswordTitleReset);
            dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);

            // On SUCCESS the message embeds the feedback email address looked up through the user
            // service; any other result shows a generic failure plus a Try Again button that
            // forwards to onResetPasswordTryAgain.
            if (result == SUCCESS){
                dialog.setMessage(mActivity.getString(R.string.settingForgetPasswordSuccess,
                        VerificationEmailHelper.getFeedbackEmailAddress(mActivity, mUserService)));
            } else {
                DialogInterface.OnClickListener retryAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mActionListener != null) {
                            mActionListener.onResetPasswordTryAgain();
                        }
                    }
                };

                dialog.setMessage(R.string.messageActionFailed);
                dialog.setNegativeButton(R.string.settingForgetPasswordTryAgain, retryAction);
            }

            dialog.show(mActivity.getSupportFragmentManager(), "ResultDialog");
        }
    }

    /**
     * onRequestPasswordReset is not called in this class; the listener is passed to the reset or
     * forgot dialog instead.
     */
    public static interface DialogActionListener {
        public void onPasswordExpiredDialog();
        public void onAccountLockedDialog();
        public void onResetPasswordTryAgain();
        public void onRequestPasswordReset(String userNameOrEmail, UserNature userNature);
    }
}
