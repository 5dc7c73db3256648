/*
 * Asks for a user name or email, and optionally a store or country, to request a password reset.
 * The caller runs init, setTitle, setServices and setActionListener before showing it.
 * onCreateDialog needs mUserService to be set. The layout's own buttons are routed to onClick:
 * positive validates the input and hands it to the action listener, and negative dismisses. Only
 * the title and message go into the saved-state bundle. The email flag, services, listener and
 * selected store position are static, shared by every instance and kept across recreation for as
 * long as the process lives.
 */
package com.brilatec.android.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatec.android.R;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.android.utils.CountrySelectionUtils;
import com.brilatec.entities.UserNature;

import de.sellero.android.util.view.SelectionChangeDialogSpinner;

import java.io.IOException;
import java.util.List;

@TargetApi(14)
@SuppressWarnings("deprecation")
public class ResetOrForgotPasswordDialog extends DialogFragment implements View.OnClickListener {

	private View mDialogView;
	private String mTitle;
	private String mMessage;
	
	/**
	 * Static, so a later init on any instance changes the validation rule for every instance.
	 */
	private static boolean mIsEmailAllowedForSignup;
	private static UserService mUserService;
	private static LocalService mLocalService;
	private SelectionChangeDialogSpinner mDialogSpinner;
	private boolean mIsReady = false;
	/**
	 * Spinner position from the last selection, reapplied on the next onCreateDialog; 0 means no
	 * reselection.
	 */
	private static int mSelectedStoreValue = 0;
	
	private static LoginFailedDialogs.DialogActionListener mActionListener;
	
	/**
	 * Stores the flag used later by isFormCorrect and picks which of the two messages is shown.
	 */
	public void init(boolean isEmailAllowedForSignup, String messageIfAllowed, String messageIfNotAllowed) {
		mIsEmailAllowedForSignup = isEmailAllowedForSignup;
		if (mIsEmailAllowedForSignup) {
			mMessage = messageIfAllowed;
		} else {
			mMessage = messageIfNotAllowed;
		}
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setServices(UserService userService, LocalService localService) {
		mUserService = userService;
		mLocalService = localService;
	}
	
	public void setActionListener(LoginFailedDialogs.DialogActionListener actionListener)
	{
		mActionListener = actionListener;
	}
	
	public LoginFailedDialogs.DialogActionListener getActionListener()
	{
		return mActionListener;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TITLE_KEY, mTitle);
		outState.putString(MESSAGE_KEY, mMessage);
	}
	
	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreData(savedInstanceState);
		}
		
		mDialogView = getActivity().getLayoutInflater().inflate(R.layout.forgot_password, null);

		TextView dialogText = (TextView) mDialogView.findViewById(R.id.enterUserNameMessage);
		dialogText.setText(mMessage);

		mDialogSpinner = (SelectionChangeDialogSpinner)mDialogView.findViewById(R.id.settingsSpinnerStoreSelect);
		// Reselects the position remembered from a previous instance before the adapter is set up
		// further down.
		if (mSelectedStoreValue != 0) {
			mDialogSpinner.setSelection(mSelectedStoreValue, true);			
		}
		mDialogSpinner.setOnItemSelectedListener(storeSelectedListener);
		
		// Throws NullPointerException if setServices was never called. When multi-store is off,
		// the whole store row is hidden.
		if (!mUserService.isMultiStoreEnabled()) {
			(mDialogView.findViewById(R.id.settingsStoreSelect)).setVisibility(View.GONE);
		}
		
		(mDialogView.findViewById(R.id.positiveButton)).setOnClickListener(this);
		(mDialogView.findViewById(R.id.negativeButton)).setOnClickListener(this);

        // getUserNatures may return null; the spinner is set up with whatever it returns plus the
        // service's current nature.
        CountrySelectionUtils.setAdapterForCountrySelection(getActivity(), mLocalService, mUserService, mDialogSpinner, getUserNatures(), mUserService.getUserNature());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(mTitle)
		.setView(mDialogView)
		.setCancelable(false);
		
		return builder.create();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// mIsReady is true from show() until the first onPause; isReady exposes this flag to
		// callers.
		mIsReady = false;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		mIsReady = true;
	}
	
	public boolean isReady() {
		return mIsReady;
	}
	
	protected void restoreData(Bundle bundle) {
		if (bundle.containsKey(TITLE_KEY)) {
			mTitle = bundle.getString(TITLE_KEY);
		}
		if (bundle.containsKey(MESSAGE_KEY)) {
			mMessage = bundle.getString(MESSAGE_KEY);
		}
	}
	
	/**
	 * Returns null when there is no service, when the user is authenticated, when multi-store is
	 * off, or when loading fails with IOException.
	 */
	protected List<UserNature> getUserNatures() {
		List<UserNature> userNatures = null;
		if (mUserService != null && !mUserService.isAuthentified()) {
			if (mUserService.isMultiStoreEnabled()) {
				try {
					userNatures = mUserService.getUserNatures();
				} catch (IOException e) {}
			}
		}
		return userNatures;
	}
	
	@Override
	public void onClick(View view) { 
		if (view.getId() == R.id.positiveButton) {
			positiveButtonAction();
		} else if (view.getId() == R.id.negativeButton) {
			negativeButtonAction();
		}
	}
	
	protected void positiveButtonAction() {
		EditText userNameView = (EditText) mDialogView.findViewById(R.id.userName);
		String userName = userNameView.getText().toString();
		
		UserNature userNature = null;
		// When the selected item is not a UserNature, the service's current nature is used. With
		// no spinner, userNature stays null and the store check is skipped.
		if (mDialogSpinner != null) {
			Object selectedObject = mDialogSpinner.getSelectedItem();
			if (selectedObject instanceof UserNature) {
				userNature = (UserNature) selectedObject;
			} else {
				userNature = mUserService.getUserNature(); 
			}
		}
		
		// The listener runs only for a valid form; the dialog stays open either way.
		if (isFormCorrect(userNature, userName)) {
			if ( mActionListener != null )
			{
				mActionListener.onRequestPasswordReset(userName, userNature);
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows its toast. Example: an empty
	 * name with a store selected shows only messageEmailEmpty. The email pattern is enforced only
	 * when mIsEmailAllowedForSignup is true.
	 */
	protected boolean isFormCorrect(UserNature userNature, String userName) {
		boolean isOk = true;
		
		if (userNature != null) {
			if (userNature.getName() == null) {
				Toast.makeText(getActivity(), R.string.errorStoreNotSelected, Toast.LENGTH_LONG).show();	
				isOk = false;
			}
		}
		
		if (isOk) {
			if (userName.length() < 1) {
				Toast.makeText(getActivity(), R.string.messageEmailEmpty, Toast.LENGTH_LONG).show();	
				isOk = false;
			}
		}
	
		if (isOk) {
			if (mIsEmailAllowedForSignup) {
				if (!Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
					Toast.makeText(getActivity(), R.string.messageEmailIncorrect, Toast.LENGTH_LONG).show();	
					isOk = false;
				}			
			}
		}
		
		return isOk;
	}
	
	private static final String TITLE_KEY = "title" ;
	private static final String MESSAGE_KEY = "message";
	
	protected void negativeButtonAction() {
		getDialog().dismiss();
	}
	
	private final AdapterView.OnItemSelectedListener storeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	// Writes the static field, so the next dialog instance starts at this position.
	    	mSelectedStoreValue = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

    };	
}
