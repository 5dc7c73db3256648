/*
 * A DialogFragment that builds an AlertDialog from a title, a plain or linkified message, up to
 * three button labels and an integer id, all set through chained setters before show.
 * onSaveInstanceState writes these values into the Bundle, and onCreateDialog reads them back
 * through restoreData before building, so a recreated fragment shows the same dialog. Buttons
 * report clicks with the id to the context when it implements DialogCallbacks; otherwise they only
 * dismiss. Links in the message are made tappable from show and onStart, and mIsReady is true from
 * show until onPause.
 */
package com.brilatec.android.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.brilatec.android.R;

public class TxtrAlertDialog extends DialogFragment {

    /**
     * Default id, kept when setDialogId is never called and used by restoreData when the saved
     * state has no id.
     */
    public static final int ID_NOT_SET = -1;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreData; a value survives recreation only
     * if both sides use the same key.
     */
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String SPANNABLE_MESSAGE_KEY = "spannable";

    private static final String POSITIVE_BUTTON_KEY = "positive_button";
    private static final String NEGATIVE_BUTTON_KEY = "negative_button";
    private static final String NEUTRAL_BUTTON_KEY = "neutral_button";

    private static final String ID_KEY = "dialog_id";

    private String mDialogTitle;
    private String mDialogMessage;
    private SpannableString mDialogSpannableMessage;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private String mNeutralButtonText;
    private int mDialogId = ID_NOT_SET;
    /**
     * Context for the builder and receiver of button callbacks; null after the no-argument
     * constructor until onCreateDialog fills it from getActivity.
     */
    private Context mContext;
    /**
     * Reported by isReady.
     */
    private boolean mIsReady = false;

    /**
     * Implemented by the context to receive clicks; each method gets the value set by setDialogId,
     * or ID_NOT_SET.
     */
    public interface DialogCallbacks {
        void onPositiveButtonClick(int id);

        void onNegativeButtonClick(int id);

        void onNeutralButtonClick(int id);
    }

    /**
     * Constructor used when the framework recreates the fragment; all content then comes from the
     * saved Bundle.
     */
    public TxtrAlertDialog() {
        super();
    }

    @SuppressLint("ValidFragment")
    public TxtrAlertDialog(Context context) {
        super();
        mContext = context;
    }

    /**
     * Used for a labelled button when the context does not implement DialogCallbacks; it only
     * closes the dialog.
     */
    protected DialogInterface.OnClickListener onDefaultButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    };
    /**
     * The cast relies on onCreateDialog attaching this listener only after checkCallbacks
     * confirmed that mContext implements DialogCallbacks; the same holds for the negative and
     * neutral listeners.
     */
    protected DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ((DialogCallbacks) mContext).onPositiveButtonClick(mDialogId);
        }
    };
    protected DialogInterface.OnClickListener onNegativeButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ((DialogCallbacks) mContext).onNegativeButtonClick(mDialogId);
        }
    };
    protected DialogInterface.OnClickListener onNeutralButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ((DialogCallbacks) mContext).onNeutralButtonClick(mDialogId);
        }
    };

    // Setters with chaining
    public TxtrAlertDialog setTitle(String title) {
        // Setters only store values and return this for chaining, e.g. new
        // TxtrAlertDialog(ctx).setTitle(t).setPositiveButton("OK").setDialogId(3); nothing is read
        // until onCreateDialog builds the dialog.
        mDialogTitle = title;
        return this;
    }

    public TxtrAlertDialog setMessage(String message) {
        mDialogMessage = message;
        return this;
    }

    /**
     * Links are detected here and again on restore, using every Linkify pattern. This message is shown only when
     * no plain message is set.
     */
    public TxtrAlertDialog setMessageWithLinks(String message) {
        mDialogSpannableMessage = new SpannableString(message);
        Linkify.addLinks(mDialogSpannableMessage, Linkify.ALL);
        return this;
    }

    public TxtrAlertDialog setPositiveButton(String label) {
        mPositiveButtonText = label;
        return this;
    }

    public TxtrAlertDialog setNegativeButton(String label) {
        mNegativeButtonText = label;
        return this;
    }

    public TxtrAlertDialog setNeutralButton(String label) {
        mNeutralButtonText = label;
        return this;
    }

    public TxtrAlertDialog setDialogId(int id) {
        mDialogId = id;
        return this;
    }

    // Parameter checkers
    protected boolean checkCallbacks() {
        // Decides between reporting listeners and onDefaultButtonClick; false when mContext is
        // null.
        return mContext instanceof DialogCallbacks;
    }

    protected boolean checkString(String toCheck) {
        // Null and empty strings both count as unset, so an empty label adds no button and an
        // empty title adds no title.
        return toCheck != null && toCheck != "" && toCheck.length() > 0;
    }

    protected boolean checkMessageLinks() {
        return mDialogSpannableMessage != null;
    }

    // Dialog life cycle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the text of the linked message is saved; its spans are dropped and rebuilt by
        // Linkify in restoreData.
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, mDialogTitle);
        outState.putString(MESSAGE_KEY, mDialogMessage);

        // Left out when null, so restoreData finds no key and does not create a linked message.
        if (mDialogSpannableMessage != null)
            outState.putString(SPANNABLE_MESSAGE_KEY, mDialogSpannableMessage.toString());

        outState.putString(POSITIVE_BUTTON_KEY, mPositiveButtonText);
        outState.putString(NEGATIVE_BUTTON_KEY, mNegativeButtonText);
        outState.putString(NEUTRAL_BUTTON_KEY, mNeutralButtonText);
        outState.putInt(ID_KEY, mDialogId);
    }

    /**
     * Called from onCreateDialog with the saved Bundle; absent keys come back as null through
     * extractFromBundle.
     */
    public void restoreData(final Bundle bundle) {
        mDialogTitle = extractFromBundle(bundle, TITLE_KEY);
        mDialogMessage = extractFromBundle(bundle, MESSAGE_KEY);

        String spannableMessage = extractFromBundle(bundle, SPANNABLE_MESSAGE_KEY);

        // An empty or absent saved text leaves mDialogSpannableMessage as it was.
        if (checkString(spannableMessage)) {
            mDialogSpannableMessage = new SpannableString(spannableMessage);
            Linkify.addLinks(mDialogSpannableMessage, Linkify.ALL);
        }

        mPositiveButtonText = extractFromBundle(bundle, POSITIVE_BUTTON_KEY);
        mNegativeButtonText = extractFromBundle(bundle, NEGATIVE_BUTTON_KEY);
        mNeutralButtonText = extractFromBundle(bundle, NEUTRAL_BUTTON_KEY);
        // Falls back to ID_NOT_SET when the Bundle holds no id.
        mDialogId = bundle.getInt(ID_KEY, ID_NOT_SET);
    }

    protected String extractFromBundle(final Bundle bundle, final String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring first means a recreated fragment builds from the saved values rather than from
        // unset fields.
        if (savedInstanceState != null)
            restoreData(savedInstanceState);

        // A recreated fragment has no constructor context, so the hosting activity becomes both
        // the builder's context and the callback target.
        if (mContext == null)
            mContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (checkString(mDialogTitle))
            builder.setTitle(mDialogTitle);
        // A plain message wins; the linked message is shown only when the plain one is unset.
        if (checkString(mDialogMessage))
            builder.setMessage(mDialogMessage);
        else if (checkMessageLinks())
            builder.setMessage(mDialogSpannableMessage);
        // For each button: label plus callbacks gives a reporting listener, label alone gives a
        // dismiss-only button, no label gives no button. E.g. positive "OK" with a context lacking
        // DialogCallbacks yields an OK button that just closes.
        if (checkString(mPositiveButtonText) && checkCallbacks())
            builder.setPositiveButton(mPositiveButtonText, onPositiveButtonClick);
        else if (checkString(mPositiveButtonText))
            builder.setPositiveButton(mPositiveButtonText, onDefaultButtonClick);

        if (checkString(mNegativeButtonText) && checkCallbacks())
            builder.setNegativeButton(mNegativeButtonText, onNegativeButtonClick);
        else if (checkString(mNegativeButtonText))
            builder.setNegativeButton(mNegativeButtonText, onDefaultButtonClick);

        if (checkString(mNeutralButtonText) && checkCallbacks()) {
            builder.setNeutralButton(mNeutralButtonText, onNeutralButtonClick);

        } else if (checkString(mNeutralButtonText)) {
            builder.setNeutralButton(mNeutralButtonText, onDefaultButtonClick);
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Does nothing while getDialog is still null; onStart calls it again once the dialog
        // exists.
        setLinksOnShow();
        mIsReady = true;
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        setLinksOnShow();
        mIsReady = true;
        return super.show(transaction, tag);
    }


    /**
     * Makes URL spans in the standard message view respond to taps and colours them with
     * R.color.white; needs a linked message and a found message view.
     */
    protected void setLinksOnShow() {
        if (getDialog() != null && checkMessageLinks()) {
            TextView msgView = (TextView) getDialog().findViewById(android.R.id.message);
            if (msgView != null) {
                msgView.setMovementMethod(LinkMovementMethod.getInstance());
                msgView.setLinkTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeated here because by this point the dialog exists, so the message view can be found.
        setLinksOnShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause isReady stays false until the next show call.
        mIsReady = false;
    }

    public boolean isReady() {
        return mIsReady;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {

        // An activity implementing the listener is told of the dismiss; the fragment's own
        // onDismiss still runs, so the fragment is removed.
        if (getActivity() != null && getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) mContext).onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Unlike onDismiss, the fragment's own onCancel runs only when the activity does not
        // handle the cancel itself.
        if (getActivity() != null && getActivity() instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) mContext).onCancel(dialog);
        } else {
            super.onCancel(dialog);
        }
    }
}
