/*
 * Builds an AlertDialog from a title, a plain or linkified message, up to three buttons,
 * single-choice items and a custom view, and rebuilds it after recreation. Text, items and
 * selection are saved in the instance Bundle, while the view, buttons and listeners live in static
 * fields because they cannot be put in a Bundle. Each setter also raises a per-instance flag, and
 * these flags are saved too. In onCreateDialog, restoreData reloads the flags first, then
 * resetData clears every static slot this instance never set, so one dialog's leftovers do not
 * appear in the next. The resource-id setters need a context, given by the constructor,
 * setActivity or setContext, before they are called.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This {@link DialogFragment} allows for simplified setting of various dialog elements and keeps them
 * across subsequent Activity life-cycles.
 */
public class TxtrAlertDialogFragment extends DialogFragment {

	private static final String TITLE_KEY = "title";
	private static final String SPANNABLE_MESSAGE_KEY = "spannable";
	private static final String MESSAGE_KEY = "message";
	private static final String LINK_MESSAGE_KEY = "link";
	private static final String SELECTED_ITEM_KEY = "selected";
	private static final String SELECTABLE_ITEMS_KEY = "selectable_items";
	private static final String VIEW_SET_KEY = "view_set";
	private static final String POSITIVE_SET_KEY = "positive_set";
	private static final String NEGATIVE_SET_KEY = "negative_set";
	private static final String NEUTRAL_SET_KEY = "neutral_set";

	private static final int SELECTED_ITEM_DEFAULT = 0;
	/**
	 * The custom view, buttons and listeners are static, so they are shared by all instances and
	 * outlive recreation. The mHas…BeenSet flags decide whether they belong to the current dialog.
	 */
	private static View mDialogView = null;
	private static Button mPositiveButton = new Button();
	private static Button mNegativeButton = new Button();
	private static Button mNeutralButton = new Button();
	private static DialogInterface.OnClickListener mItemAction;
	private AlertDialog.Builder mDialogBuilder;
	private Context mContext;
	private CharSequence mDialogMessage;
	private String[] mDialogSingleSelectionItems;
	private int mSingleSelectionItemSelected = SELECTED_ITEM_DEFAULT;
	private String mDialogTitle;
	private SpannableString mDialogSpannableMessage;
	private static DialogInterface.OnClickListener mDialogSingleSelectionAction;
	private boolean mMessageHasLinks = false;
	private static DialogInterface.OnCancelListener mDialogCancelListener;
	/**
	 * This is true only between show and the next onPause.
	 */
	private boolean mIsReady = false;

	private boolean mHasViewBeenSet = false;
	private boolean mHasPositiveButtonBeenSet = false;
	private boolean mHasNegativeButtonBeenSet = false;
	private boolean mHasNeutralButtonBeenSet = false;

	public TxtrAlertDialogFragment() {
	}

	public TxtrAlertDialogFragment(Activity activity) {
		mContext = activity;
	}

	public void setActivity(Activity activity) {
		mContext = activity;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restoring before resetData lets the saved flags protect the static view and buttons that
		// this dialog had set.
		if (savedInstanceState != null) {
			restoreData(savedInstanceState);
		}
		resetData();

		if (mContext == null) {
			// A fragment recreated through the no-argument constructor has no context, so it falls
			// back to its host activity.
			mContext = getActivity();
		}

		mDialogBuilder = new AlertDialog.Builder(mContext);

		if (mDialogTitle != null) {
			mDialogBuilder.setTitle(mDialogTitle);
		}
		// The plain message is used only without links. When links are flagged, only the spannable
		// one is used, so if mMessageHasLinks is true but no spannable exists, no message is set.
		if (mDialogMessage != null && !mMessageHasLinks) {
			mDialogBuilder.setMessage(mDialogMessage);
		} else if (mDialogSpannableMessage != null && mMessageHasLinks) {
			mDialogBuilder.setMessage(mDialogSpannableMessage);
		}

		// A fresh Button() has the label -1 and is skipped, so only buttons given through a setter
		// appear.
		if (mPositiveButton.isValid()) {
			mDialogBuilder.setPositiveButton(mPositiveButton.getLabel(), mPositiveButton.getAction());
		}
		if (mNegativeButton.isValid()) {
			mDialogBuilder.setNegativeButton(mNegativeButton.getLabel(), mNegativeButton.getAction());
		}
		if (mNeutralButton.isValid()) {
			mDialogBuilder.setNeutralButton(mNeutralButton.getLabel(), mNeutralButton.getAction());
		}

		if (mDialogSingleSelectionItems != null && mDialogSingleSelectionItems.length > 0) {
			mDialogBuilder.setSingleChoiceItems(mDialogSingleSelectionItems, mSingleSelectionItemSelected,
					mDialogSingleSelectionAction);
		}

		if (mDialogView != null) {
			// The static view may still be attached to the previous dialog's layout, and Android
			// refuses to add a view that already has a parent, so it is detached first.
			if (mDialogView.getParent() != null) {
				((ViewGroup) mDialogView.getParent()).removeView(mDialogView);
			}
			mDialogBuilder.setView(mDialogView);
		}

		return mDialogBuilder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A custom listener replaces the default handling instead of adding to it.
		if (mDialogCancelListener != null) {
			mDialogCancelListener.onCancel(dialog);
		} else {
			super.onCancel(dialog);
		}
	}

	/*
	 * Clears the static view and buttons that were not set for this dialog.
	 */
	public void resetData() {
		if (!mHasViewBeenSet) {
			mDialogView = null;
		}
		if (!mHasPositiveButtonBeenSet) {
			mPositiveButton = new Button();
		}
		if (!mHasNegativeButtonBeenSet) {
			mNegativeButton = new Button();
		}
		if (!mHasNeutralButtonBeenSet) {
			mNeutralButton = new Button();
		}
	}

	public void restoreData(Bundle inState) {
		mDialogTitle = extractStringFromBundle(inState, TITLE_KEY);
		mDialogMessage = extractStringFromBundle(inState, MESSAGE_KEY);
		String spannableMessage = extractStringFromBundle(inState, SPANNABLE_MESSAGE_KEY);
		if (spannableMessage != null) {
			// The message is saved as plain text, so the links are detected again.
			mDialogSpannableMessage = new SpannableString(spannableMessage);
			Linkify.addLinks(mDialogSpannableMessage, Linkify.ALL);
		}
		// The saved flag is normally present. The fallback treats the message as linked whenever a
		// spannable text was restored.
		mMessageHasLinks = inState.getBoolean(LINK_MESSAGE_KEY, mDialogSpannableMessage != null);
		mSingleSelectionItemSelected = inState.getInt(SELECTED_ITEM_KEY, SELECTED_ITEM_DEFAULT);
		if (inState.containsKey(SELECTABLE_ITEMS_KEY)) {
			mDialogSingleSelectionItems = inState.getStringArray(SELECTABLE_ITEMS_KEY);
		}

		mHasViewBeenSet = inState.getBoolean(VIEW_SET_KEY, false);
		mHasPositiveButtonBeenSet = inState.getBoolean(POSITIVE_SET_KEY, false);
		mHasNegativeButtonBeenSet = inState.getBoolean(NEGATIVE_SET_KEY, false);
		mHasNeutralButtonBeenSet = inState.getBoolean(NEUTRAL_SET_KEY, false);

	}

	/**
	 * Returns null for an absent key, so fields that were never saved stay unset.
	 */
	private String extractStringFromBundle(Bundle bundle, String key) {
		if (bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDialogTitle != null) {
			outState.putString(TITLE_KEY, mDialogTitle);
		}
		if (mDialogMessage != null) {
			// Only the text is saved, which is why restoreData runs Linkify again.
			outState.putString(MESSAGE_KEY, mDialogMessage.toString());
		}
		if (mDialogSpannableMessage != null) {
			outState.putString(SPANNABLE_MESSAGE_KEY, mDialogSpannableMessage.toString());
		}
		outState.putBoolean(LINK_MESSAGE_KEY, mMessageHasLinks);
		outState.putInt(SELECTED_ITEM_KEY, mSingleSelectionItemSelected);
		if (mDialogSingleSelectionItems != null && mDialogSingleSelectionItems.length > 0) {
			outState.putStringArray(SELECTABLE_ITEMS_KEY, mDialogSingleSelectionItems);
		}

		outState.putBoolean(VIEW_SET_KEY, mHasViewBeenSet);
		outState.putBoolean(POSITIVE_SET_KEY, mHasPositiveButtonBeenSet);
		outState.putBoolean(NEGATIVE_SET_KEY, mHasNegativeButtonBeenSet);
		outState.putBoolean(NEUTRAL_SET_KEY, mHasNeutralButtonBeenSet);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		int result = super.show(transaction, tag);
		// After showing, the linked message view gets a link movement method so that taps open
		// links, and a white link color.
		if (getShowsDialog() && mMessageHasLinks) {
			TextView msgView = (TextView) getDialog().findViewById(android.R.id.message);
			if (msgView != null) {
				msgView.setMovementMethod(LinkMovementMethod.getInstance());
				msgView.setLinkTextColor(getResources().getColor(R.color.white));
			}
		}
		mIsReady = true;

		return result;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mDialogCancelListener = listener;
	}

	public void setTitle(int title) {
		// mContext must already be set, or getString fails.
		setTitle(mContext.getString(title));
	}

	public void setTitle(String title) {
		mDialogTitle = title;
	}

	public void setMessage(CharSequence message) {
		mDialogMessage = message;
	}

	public void setMessageWithLink(CharSequence message) {
		// Linkify.ALL finds web, email, phone and map addresses in the text and turns them into
		// clickable spans.
		mDialogSpannableMessage = new SpannableString(message);
		Linkify.addLinks(mDialogSpannableMessage, Linkify.ALL);
		mMessageHasLinks = true;
	}

	public void setMessage(int message) {
		setMessage(mContext.getString(message));
	}

	public void setMessageWithLink(int message) {
		String stringMessage = mContext.getString(message);
		setMessageWithLink(stringMessage);
	}

	public void setTexts(int title, int message) {
		setTitle(title);
		setMessage(message);
	}

	public void setView(View view) {
		mDialogView = view;
		mHasViewBeenSet = true;
	}

	public void setButtons(int positiveButtonLabel, DialogInterface.OnClickListener positiveButtonAction,
			int negativeButtonLabel, DialogInterface.OnClickListener negativeButtonAction) {
		setPositiveButton(positiveButtonLabel, positiveButtonAction);
		setNegativeButton(negativeButtonLabel, negativeButtonAction);
	}

	public void setPositiveButton(int positiveButtonLabel, DialogInterface.OnClickListener positiveButtonAction) {
		setPositiveButton(positiveButtonLabel, positiveButtonAction, true);
	}

	public void setPositiveButton(int positiveButtonLabel, DialogInterface.OnClickListener positiveButtonAction,
			boolean autoDismiss) {
		// The autoDismiss argument is not stored. The button is built from the label resource id
		// and listener alone, and the same holds for the negative and neutral setters.
		mPositiveButton = new Button(positiveButtonLabel, positiveButtonAction);
		mHasPositiveButtonBeenSet = true;
	}

	public void setNegativeButton(int negativeButtonLabel, DialogInterface.OnClickListener negativeButtonAction) {
		setNegativeButton(negativeButtonLabel, negativeButtonAction, true);
	}

	public void setNegativeButton(int negativeButtonLabel, DialogInterface.OnClickListener negativeButtonAction,
			boolean autoDismiss) {
		mNegativeButton = new Button(negativeButtonLabel, negativeButtonAction);
		mHasNegativeButtonBeenSet = true;
	}

	public void setNeutralButton(int neutralButtonLabel, DialogInterface.OnClickListener neutralButtonAction) {
		setNeutralButton(neutralButtonLabel, neutralButtonAction, true);
	}

	public void setNeutralButton(int neutralButtonLabel, DialogInterface.OnClickListener neutralButtonAction,
			boolean autoDismiss) {
		mNeutralButton = new Button(neutralButtonLabel, neutralButtonAction);
		mHasNeutralButtonBeenSet = true;
	}

	public void setSingleChoiceItems(String[] items, int selected, DialogInterface.OnClickListener itemAction) {
		// Null or empty arrays are ignored, which leaves any earlier items in place.
		if (items != null && items.length > 0) {
			mSingleSelectionItemSelected = selected;
			mItemAction = itemAction;
			mDialogSingleSelectionItems = items;
			// The wrapper records each tap before forwarding it, so getSelected and the saved
			// state follow the user's choice. For example, tapping the third item stores 2.
			mDialogSingleSelectionAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSingleSelectionItemSelected = which;
					if (mItemAction != null) {
						mItemAction.onClick(dialog, which);
					}
				}
			};
		}
	}

	public int getSelected() {
		return mSingleSelectionItemSelected;
	}

	/**
	 * Holds one button's string resource id and click listener. The label -1 marks a slot that has
	 * not been set.
	 */
	private static class Button {
		private static final int NOT_VALID = -1;
		private int buttonLabel = NOT_VALID;
		private DialogInterface.OnClickListener buttonAction;

		public Button() {
		}

		public Button(int buttonLabel, DialogInterface.OnClickListener buttonAction) {
			this.buttonLabel = buttonLabel;
			this.buttonAction = buttonAction;
		}

		public int getLabel() {
			return buttonLabel;
		}

		public DialogInterface.OnClickListener getAction() {
			return buttonAction;
		}

		public boolean isValid() {
			return buttonLabel != NOT_VALID;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsReady = false;
	}

	public boolean isReady() {
		return mIsReady;
	}
}
