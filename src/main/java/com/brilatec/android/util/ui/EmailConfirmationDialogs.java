/*
 * Builds and shows the alert dialogs of an email-confirmation flow, each as a
 * TxtrAlertDialogFragment on the supplied activity's support fragment manager. Every show method
 * creates a new fragment and sets its title and message from string resources. It then wires the
 * buttons and back-cancel to callbacks of the registered DialogActionListener and shows the dialog
 * under a fixed tag. The listener must be set through setDialogActionListener before the user
 * presses a button that forwards to it, and the activity must be a FragmentActivity because each
 * show method casts it. The result codes pick the message of the verification-request result
 * dialog, and daysToExpire turns a deadline into the day-count phrase placed in logged-in
 * messages.
 */
package com.brilatec.android.util.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.brilatec.android.R;
import com.brilatec.android.TxtrAlertDialogFragment;

import java.util.Date;

public class EmailConfirmationDialogs {

    /**
     * Used both for string lookup and, cast to FragmentActivity, as the host whose fragment
     * manager shows each dialog.
     */
    private Activity mActivity;

    /**
     * Null until setDialogActionListener is called; every forwarding button and cancel handler
     * calls it directly.
     */
    private DialogActionListener mActionListener;

    /**
     * Result codes for showEmailVerificationRequestResultDialog; FAILED has no case of its own
     * there and, like any unknown code, gets the default invalid-password message.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int EMAIL_IN_USE = 2;
    public static final int PASSWORD_MISMATCH = 3;

    /**
     * Callbacks fired by dialog buttons and cancels; each show method forwards only to its own
     * subset of them.
     */
    public interface DialogActionListener {

        void onConfirm();

        void onEditEmail();

        void onResendConfirmation();

        void onEmailAddressNotConfirmedNotNow();

        void onEmailAddressNotConfirmedCancel();

        void onEnterEmail();

        void onEmailAddressRequiredNotNow();

        void onEmailAddressRequiredCancel();

        void onVerificationRequestResultOk();

        void onEmailVerificationExpiredOk();

    }

    public EmailConfirmationDialogs(Activity activity) {
        mActivity = activity;
    }

    public void setDialogActionListener(DialogActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Tells the user that login failed because the address is unconfirmed; newEmail and
     * feedbackEmail fill the two format arguments of the inbox hint, which is appended after a
     * space.
     */
    public void showResendConfirmationDialog(String newEmail,
                                             String feedbackEmail) {

        OnClickListener okButtonBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only closes the dialog and reports nothing to the listener; no cancel
                // listener is set either, so back reports nothing too.
                dialog.dismiss();
            }
        };
        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
        dialog.setTitle(R.string.emailConfirmationTitleLoginFailedEmailNotConfirmed);
        dialog.setMessageWithLink(Html
                .fromHtml(mActivity
                        .getString(R.string.emailConfirmationLoginFailedEmailNotConfirmed)
                        + " "
                        + mActivity
                        .getString(
                                R.string.emailConfirmationPleaseCheckInboxEmailAddress,
                                newEmail, feedbackEmail)));
        // Attached to the negative button, which carries the resend-link label, so that choice
        // requests a new confirmation mail.
        OnClickListener cancelButtonBehaviour = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onResendConfirmation();
            }

        };
        dialog.setNegativeButton(R.string.emailConfirmationResendConfirmationLinkButton,
                cancelButtonBehaviour);
        dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);
        dialog.setCancelable(true);
        dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(),
                "ResendConfirmationDialog");
    }

    /**
     * Shows the outcome of a verification request: SUCCESS gets the inbox hint with both
     * addresses, EMAIL_IN_USE and PASSWORD_MISMATCH get their own texts, and FAILED or any other
     * code gets the invalid-password text; those three formats take only feedbackEmail.
     */
    public void showEmailVerificationRequestResultDialog(int resultCode,
                                                         String email,
                                                         String feedbackEmail) {

        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
        switch (resultCode) {
            case SUCCESS:
                dialog.setTitle(R.string.emailConfirmationTitleConfirmationRequestResend);
                dialog.setMessageWithLink(Html
                        .fromHtml(mActivity
                                .getString(
                                        R.string.emailConfirmationPleaseCheckInboxEmailAddress,
                                        email, feedbackEmail)));
                break;
            case EMAIL_IN_USE:
                dialog.setTitle(R.string.emailConfirmationLoginEmailInUseTitle);
                dialog.setMessageWithLink(Html.fromHtml(mActivity
                        .getString(R.string.emailConfirmationLoginEmailInUse,
                                feedbackEmail)));
                break;
            case PASSWORD_MISMATCH:
                dialog.setTitle(R.string.emailConfirmationPasswordMismatchTitle);
                dialog.setMessageWithLink(Html.fromHtml(mActivity
                        .getString(R.string.emailConfirmationPasswordMismatch,
                                feedbackEmail)));
                break;
            default:
                dialog.setTitle(R.string.emailConfirmationLoginFailedTitle);
                dialog.setMessageWithLink(Html.fromHtml(mActivity
                        .getString(R.string.emailConfirmationLoginPasswordInvalid,
                                feedbackEmail)));
                break;
        }

        // OK and back-cancel report the same callback, so the caller goes on the same way
        // whichever way the dialog is left.
        OnClickListener okButtonBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onVerificationRequestResultOk();
            }
        };
        dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);
        dialog.setCancelable(true);
        OnCancelListener cancelBehaviour = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mActionListener.onVerificationRequestResultOk();
            }
        };
        dialog.setOnCancelListener(cancelBehaviour);
        dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(),
                "EmailVerificationRequestResultDialog");
    }

    /**
     * Offers confirm on the negative button and edit-email on the neutral one in both states; only
     * a logged-in user also gets a not-now positive button and a message with the days left from
     * daysToExpire.
     */
    public void showEmailAddressNotConfirmedDialog(boolean isLoggedIn,
                                                   boolean isEmailAccount, String username,
                                                   String emailAddress,
                                                   Date emailVerificationDeadline) {

        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
        dialog.setTitle(R.string.emailConfirmationTitleLoginFailedEmailNotConfirmed);
        OnClickListener confirmationBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onConfirm();
            }
        };
        dialog.setNegativeButton(R.string.emailConfirmationButton,
                confirmationBehaviour);
        OnClickListener editEmailBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onEditEmail();
            }
        };
        dialog.setNeutralButton(R.string.emailConfirmationEditEmailButton,
                editEmailBehaviour);

        if (isLoggedIn) {
            // The format arguments are username, days phrase and address in that order, so the
            // resource's placeholders must follow that order.
            dialog.setMessage(Html
                    .fromHtml(String
                            .format(mActivity
                                            .getString(R.string.emailConfirmationEmailAddressNotConfirmedLoggedIn),
                                    username, daysToExpire(emailVerificationDeadline),
                                    emailAddress)));
            OnClickListener notNowBehaviour = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActionListener.onEmailAddressNotConfirmedNotNow();
                }
            };
            dialog.setPositiveButton(R.string.emailConfirmationNotNowButton,
                    notNowBehaviour);
        } else {
            // Logged-out users get no not-now button, so confirm, edit or back-cancel are the only
            // ways to leave the dialog.
            dialog.setMessage(Html
                    .fromHtml(String
                            .format(mActivity
                                            .getString(R.string.emailConfirmationEmailAddressNotConfirmedLoggedOut),
                                    username, emailAddress)));
        }

        // Back or an outside touch goes to onEmailAddressNotConfirmedCancel, which is a separate
        // callback from not-now.
        dialog.setCancelable(true);
        OnCancelListener cancelBehaviour = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mActionListener.onEmailAddressNotConfirmedCancel();
            }
        };
        dialog.setOnCancelListener(cancelBehaviour);
        dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(),
                "EmailAddressNotConfirmedDialog");

    }

    /**
     * Asks for a missing address; two flags pick one of four messages, the logged-in ones carry
     * the days left, and only the non-Facebook ones include the username.
     */
    public void showEmailAddressRequiredDialog(boolean isLoggedIn,
                                               boolean isFBAccount, String username,
                                               Date emailVerificationDeadline) {

        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
        dialog.setTitle(R.string.emailConfirmationTitleEmailAddressRequired);
        OnClickListener enterEmailBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onEnterEmail();
            }
        };
        dialog.setNeutralButton(R.string.emailConfirmationEnterEmailButton,
                enterEmailBehaviour);

        if (isLoggedIn) {
            if (!isFBAccount) {
                dialog.setMessage(Html
                        .fromHtml(String
                                .format(mActivity
                                                .getString(R.string.emailConfirmationEmailAddressRequiredLoggedIn),
                                        username, daysToExpire(emailVerificationDeadline))));
            } else {
                dialog.setMessage(Html
                        .fromHtml(String
                                .format(mActivity
                                                .getString(R.string.emailConfirmationEmailAddressRequiredFacebookLoggedIn),
                                        daysToExpire(emailVerificationDeadline))));
            }

            OnClickListener notNowBehaviour = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActionListener.onEmailAddressRequiredNotNow();
                }
            };
            dialog.setPositiveButton(R.string.emailConfirmationNotNowButton,
                    notNowBehaviour);
        } else {
            if (!isFBAccount) {
                dialog.setMessage(Html
                        .fromHtml(String
                                .format(mActivity
                                                .getString(R.string.emailConfirmationEmailAddressRequiredLoggedOut),
                                        username)));
            } else {
                // This one variant is set as the plain resource string, with no Html parsing or
                // formatting.
                dialog.setMessage(mActivity
                        .getString(R.string.emailConfirmationEmailAddressRequiredFacebookLoggedOut));
            }
        }

        dialog.setCancelable(true);
        OnCancelListener cancelBehaviour = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mActionListener.onEmailAddressRequiredCancel();
            }
        };
        dialog.setOnCancelListener(cancelBehaviour);
        dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(),
                "EmailAddressRequiredDialog");
    }

    /**
     * Not cancelable, so OK is the only way out and onEmailVerificationExpiredOk is always the
     * reported outcome.
     */
    public void showEmailVerificationExpiredDialog() {
        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
        dialog.setTitle(R.string.emailConfirmationTitleLoginFailedEmailNotConfirmed);
        dialog.setMessage(R.string.emailConfirmationLogoutVerificationPeriodExpired);
        OnClickListener dismissBehaviour = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionListener.onEmailVerificationExpiredOk();
            }
        };
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.buttonLabelOk, dismissBehaviour);
        dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(),
                "EmailVerificationExpiredDialog");
    }

    /**
     * Returns the localized phrase for the whole days left until the deadline; a null or past
     * deadline counts as zero days.
     */
    private String daysToExpire(Date emailVerificationDeadline) {
        int daysToExpire = 0;
        long now = System.currentTimeMillis();
        String daysToExpireString = null;

        if (emailVerificationDeadline != null
                && emailVerificationDeadline.after(new Date(now))) {
            // Integer division truncates before Math.round sees the value, so partial days are
            // dropped: a deadline 36 hours away gives 129,600,000 / 86,400,000 = 1 day, and one 20
            // hours away gives 0.
            daysToExpire = Math.round((emailVerificationDeadline.getTime() - now) / (24 * 60 * 60 * 1000));
        }

        // daysToExpire is never negative here, so these three branches cover every value and the
        // result is always set.
        if (daysToExpire == 0) {
            daysToExpireString = mActivity.getResources().getString(R.string.zeroDaysLeft);
        } else if (daysToExpire == 1) {
            daysToExpireString = mActivity.getResources().getString(R.string.oneDayLeft);
        } else if (daysToExpire > 1) {
            daysToExpireString = mActivity.getResources().getString(R.string.severalDaysLeft,
                    daysToExpire);
        }
        return daysToExpireString;
    }

}
