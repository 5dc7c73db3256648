/*
 * Shows the signed-in user's account preferences: name, country, data usage consent, links to
 * change email and password, store selection and logout. onActivityCreated finds the logout button
 * and caches the application and the Facebook app id. fetchData reads login state, vendor-id
 * flags, billing details, user natures, device activation and the user name from the services into
 * fields. continueOnReady then reveals the view and wires every control from those fields and from
 * resource flags. Logout and setEnd close the host activity with a result code, and
 * cleanFacebookPreferences clears stored Facebook data before logging out of Facebook in the
 * background.
 */
package com.brilatec.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.android.utils.LayoutUtils;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.List;

public class SettingsUserPrefDialogFragment extends TxtrBaseDialogFragment {
	protected View mainView;
	TxtrApplication application;
	protected Spinner spinnerStoreSelect;
	protected Button buttonLoginLogout;
	private boolean loggedIn = false;
	protected boolean activated;
	protected View activateDataUsageV;
	protected boolean isTablet;
	private TextView mTextDataUsage;
	protected List<UserNature> userNatures;
	protected String paymentMethod;
	protected String billingAddressSnippet;
	protected TextView textViewBillingAddressSnippet;
	private boolean billingAddressProvided = false;
	/**
	 * Set only when the host activity implements the menu listener interface; otherwise it stays
	 * null.
	 */
	SettingsListFragment.SettingsMenuListener listener;
	private TextView mUsernameLabel;

	private String mUserName;
	private String facebookID;

	private boolean isVendorIdEnabled;
	private boolean isVendorIdAccount;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SettingsListFragment.SettingsMenuListener) {
			listener = (SettingsListFragment.SettingsMenuListener) activity;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getDialog() != null) {
			getDialog().setTitle(R.string.preferenceUserAccount);
		}

		isTablet = LayoutUtils.isLargeDisplay(context);
		mainView = inflater.inflate(R.layout.settings_userpref, container, false);
		mainView.setVisibility(View.INVISIBLE);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		// fetchData and continueOnReady read application.getAppConfig(), so they need this
		// assignment to have happened first.
		application = (TxtrApplication) getActivity().getApplication();
	}

	protected void initViews() {
		buttonLoginLogout = (Button) getView().findViewById(R.id.settingsButtonLoginLogout);
		buttonLoginLogout.setVisibility(View.VISIBLE);
		// Looked up on the activity's view tree, unlike the snippet view that continueOnReady
		// finds in the fragment's own view.
		textViewBillingAddressSnippet = (TextView) getActivity().findViewById(R.id.settingsTextBillingAddressSnippet);
		facebookID = getActivity().getResources().getString(R.string.facebook_app_id);

	}

	/**
	 * @see com.brilatec.android.TxtrBaseDialogFragment#fetchData()
	 */
	@Override
	public void fetchData() throws Exception {
		super.fetchData();

		// Offline, only the stored authentication state is read, so activated, mUserName and the
		// vendor-id flags keep their earlier values, which are false and null on first use.
		if (!ConnectivityHelper.getInstance().isConnected(getActivity())) {
			// TODO: FIXME check if we are authenticated via cookie without
			// internet connection
			this.loggedIn = userService.isAuthentified();

		} else {
			try {
				// A failure here shows a toast but does not stop the remaining lookups.
				userService.detectAndSetUserNature();

			} catch (IOException e1) {
				ToastHelper.showErrorToast(context, getString(R.string.messageUnableToContactServer));
			}

			isVendorIdEnabled = userService.isVendorIdEnabled();
			isVendorIdAccount = userService.isVendorIdAccount();
			this.loggedIn = userService.isAuthentified();

			if (loggedIn) {
				try {

					// Billing data is fetched only for signed-in users without an external store.
					// Any failure shows the same toast and leaves the earlier values.
					if (!application.getAppConfig().isExternalStoreEnabled()) {
						billingAddressProvided = userService.isBillingAddressProvided();
						paymentMethod = userService.getPaymentMethod();
						billingAddressSnippet = userService.getBillingAddressSnippet();
					}
				} catch (Exception e1) {
					ToastHelper.showErrorToast(context, getString(R.string.messageUnableToContactServer));
				}
			}

			// For a signed-out user with multi-store enabled, the user natures are loaded. An
			// IOException leaves userNatures unchanged, which is null if they were never loaded.
			if (!userService.isAuthentified()) {
				this.loggedIn = false;
				if (userService.isMultiStoreEnabled()) {
					try {
						this.userNatures = userService.getUserNatures();
					} catch (IOException e) {
					}
				}
			}
			this.activated = drmService.isDeviceActivated();
			mUserName = userService.getUserName();
		}
	}

	/**
	 * @see com.brilatec.android.TxtrBaseDialogFragment#continueOnReady()
	 */
	@Override
	public void continueOnReady() {
		// Made visible before the early return, so the view is not left invisible when an error
		// occurred or the fragment is detached.
		mainView.setVisibility(View.VISIBLE);
		if (getErrorMessage() != null || getActivity() == null) {
			return;
		}
		analyticsService.reportGeneralEvent("/settings/main/userPref");

		if (getDialog() != null) {
			getView().findViewById(R.id.subtitleView).setVisibility(View.GONE);
		}

		String externalStore = ((TxtrApplication) getActivity().getApplication()).getAppConfig().getExternalStoreUrl();
		if (externalStore != null && externalStore.length() > 0) {
			getView().findViewById(R.id.changeUserDataDetails).setVisibility(View.GONE);

		}

		TextView textUserEmail = (TextView) getView().findViewById(R.id.settingsTextUserEmail);
		TextView textBillingAddressSnippet = (TextView) getView().findViewById(R.id.settingsTextBillingAddressSnippet);

		spinnerStoreSelect = (Spinner) getView().findViewById(R.id.settingsSpinnerStoreSelect);
		View changePassword = getView().findViewById(R.id.settingsChangePassword);
		View changeEmail = getView().findViewById(R.id.settingsChangeEmail);
		activateDataUsageV = getView().findViewById(R.id.settingsUsageData);

		// When analytics is switched off in resources, the data usage row is hidden and the stored
		// consent is forced to false, so the checkbox below reads false.
		if (getResources().getBoolean(R.bool.activate_analytics)) {
			activateDataUsageV.setVisibility(View.VISIBLE);
		} else {
			activateDataUsageV.setVisibility(View.GONE);
			Settings.getInstance(context).setActivateDataUsage(false);
		}

		CheckBox activateDataUsage = (CheckBox) getView().findViewById(R.id.checkboxActivateDataUsage);
		// Checked before the listener is attached, so restoring the stored value does not write it
		// back.
		activateDataUsage.setChecked(Settings.getInstance(context).getActivateDataUsage());

		textUserEmail.setText(userService.getUserName());
		// The country name shown comes from the countries map, keyed by the user nature's country
		// code.
		textBillingAddressSnippet.setText(localService.getCountries().get(userService.getUserNature().getCountryCode()));

		activateDataUsage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.getInstance(context).setActivateDataUsage(isChecked);
			}
		});

		changeEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CHANGEEMAIL");
				startFragment(intent);

			}
		});

		changePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CHANGEPASSWORD");
				startFragment(intent);
			}
		});

		buttonLoginLogout.setText(getString(R.string.buttonLabelLogout));
		buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});

		AppConfig appConfig = application.getAppConfig();
		// The store group is hidden if resources hide it, if an external store is in use, or if
		// multi-store is not enabled.
		if (getResources().getBoolean(R.bool.settings_hideStoreSelection) || appConfig.isExternalStoreEnabled()
				|| !userService.isMultiStoreEnabled()) {
			getView().findViewById(R.id.settingsGroupsPreferenceStore).setVisibility(View.GONE);
		}
		// Facebook users, and builds whose resources hide it, get no email and password block. The
		// whole details block is hidden too only when analytics is also off.
		if (isLoggedFacebook() || getResources().getBoolean(R.bool.settings_hideChangeEmailPassword)) {
			getView().findViewById(R.id.settingsEmailPassword).setVisibility(View.GONE);
			if (!getResources().getBoolean(R.bool.activate_analytics)) {
				getView().findViewById(R.id.changeUserDataDetails).setVisibility(View.GONE);
			}
		}

		mTextDataUsage = (TextView) getView().findViewById(R.id.textDataUsage);

		// Runs when the link span inside the data usage text is tapped; LinkMovementMethod below
		// is what delivers those taps to the span.
		Runnable tacAction = new Runnable() {

			@Override
			public void run() {
				analyticsService.reportGeneralEvent("/settings/termsandconditions");

				UserNature userNature = userService.getUserNature();

				TaCLauncher.displayTac(SettingsUserPrefDialogFragment.this, userNature, userService);
			}
		};

		SpannableString tac = ClickableTextHelper.createClickableText(getString(R.string.activationDataUsage),
				mTextDataUsage.getCurrentTextColor(), tacAction);
		mTextDataUsage.setText(tac);
		mTextDataUsage.setMovementMethod(LinkMovementMethod.getInstance());

		mUsernameLabel = (TextView) getView().findViewById(R.id.settingsTextUserName);
		if (mUserName != null) {
			// A user name containing "@" is labelled as an email and any other as a user name. A
			// null name, as after an offline fetch, keeps the layout's default label.
			if (mUserName.contains("@")) {
				mUsernameLabel.setText(R.string.email);
			} else {
				mUsernameLabel.setText(R.string.username);
			}
		}

		// The parent's continueOnReady runs only after every view here is wired.
		super.continueOnReady();
	}

	/**
	 * Needs a TxtrActivity host: it logs out there, then finishes the activity through setEnd.
	 */
	private void logout() {
		((TxtrActivity) getActivity()).logOutAndGoToFirstTimeUse();
		setEnd(123);
	}

	/**
	 * This Method is used for setting a View to the State: "the value is not known" e.g. if the values are updated in
	 * the moment.
	 * 
	 * @param imageView
	 */
	protected void setStatusUnknown(View imageView) {

		// INVISIBLE keeps the view's space in the layout. Anything that is not an ImageView, null
		// included, throws IllegalArgumentException.
		if (imageView instanceof ImageView) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			throw new IllegalArgumentException("Not an ImageView");
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * resultCode is ignored, and the activity always ends with RESULT_FIRST_USER.
	 */
	public void onResult(int resultCode) {
		setEnd(Activity.RESULT_FIRST_USER);
	}

	/**
	 * This Method is invoked everytime when the current Activity should come to an end.
	 */
	public void setEnd(int resultCode) {
		// The result carries an empty Intent, and the finished activity is the one held in
		// context.
		Intent data = new Intent();
		context.setResult(resultCode, data);
		context.finish();
	}

	/**
	 * The stored Facebook data is cleared at once, so isLoggedFacebook returns false before the
	 * background logout finishes. The loading dialog is dismissed whether the logout succeeds or
	 * fails, and a failure is only logged.
	 */
	protected void cleanFacebookPreferences() {
		Settings.getInstance(context).setFacebookUserID(null);
		Settings.getInstance(context).setFacebookUserName(null);
		Settings.getInstance(context).setFacebookAccessToken(null);
		Settings.getInstance(context).setFacebookAccessExpires(0);
		new TxtrBaseAsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showLoadingDialog();
			}

			@Override
			protected Void performTaskInBackground(Void... params) throws IOException {
				Facebook mFb = new Facebook(facebookID);
				mFb.logout(context);
				return null;
			};

			@Override
			protected void continueOnPostExecute(Void result) {
				dismissLoadingDialog();
			}

			@Override
			protected void onError() {
				dismissLoadingDialog();
				Log.e(context, getError().getMessage(), getError());
			};

		}.execute();
	}

	protected boolean isLoggedFacebook() {
		// All three stored values must be present; the stored access expiry is not checked.
		return Settings.getInstance(context).getFacebookUserID() != null
				&& Settings.getInstance(context).getFacebookUserName() != null
				&& Settings.getInstance(context).getFacebookAccessToken() != null;
	}
}
