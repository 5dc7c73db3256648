/*
 * Drives the account section of the settings screen. A logged-in user sees the account name,
 * billing and payment status and DRM entries; a logged-out user sees first-time login and
 * create-account entries, plus an inline login form that is wired up but then hidden. The root
 * view starts invisible. onActivityCreated looks up views and wires the login-failure and
 * email-confirmation dialog helpers. fetchData copies login, billing, store-list and DRM state
 * from the services into fields, and continueOnReady turns those fields into visibility and click
 * handlers before revealing the view. login() authenticates in a TxtrBaseAsyncTask and routes the
 * result to setEnd or to the matching failure dialog, and results from child screens also end in
 * setEnd unless their code is 123.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.beagle.settings.SettingsBeagleBaseFragment;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleUI;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.controller.LoginFailedDialogController;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.EmailConfirmationActionListener;
import com.brilatec.android.util.ui.EmailConfirmationDialogs;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.android.utils.CountrySelectionUtils;
import com.brilatec.android.utils.LayoutUtils;
import com.brilatec.android.utils.StagingSettings;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.android.utils.ValidationUtils;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.android.utils.WebViewBundleUtil;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import renderer.service.DRMExceptionHelper;

/**
 * Settings fragment responsible for the user account view.
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SettingsUserAccountFragment extends SettingsBeagleBaseFragment {

	/**
	 * Set in onActivityCreated from the host activity's application; code reading it before that
	 * callback would see null.
	 */
	protected TxtrApplication app;
	protected View adobePref;
	protected View adobeHeader;
	/**
	 * True on large displays, set in onCreateView. getVisibilityOfExtraOptions turns it into GONE
	 * for the optional entries (tooltips, information, licences, DRM groups, the more header), so
	 * tablets show only the core account views.
	 */
	protected boolean isTablet;
	/**
	 * DRM activation state read at the end of fetchData. continueOnReady picks the activated or
	 * not-activated DRM group from it, and the DRM click handlers test it again at click time.
	 */
	protected boolean activated;
	protected boolean createButtonActivated;
	protected Spinner spinnerStoreSelect;
	protected String paymentMethod;
	protected String billingAddressSnippet;
	protected List<UserNature> userNatures;
	/**
	 * Authentication state filled in by fetchData and read by continueOnReady and resetViews. It
	 * starts false, so resetViews does nothing on the first resume, before the logged-in views
	 * have been looked up.
	 */
	private boolean loggedIn = false;
	private boolean billingAddressProvided = false;
	/**
	 * Spinner position last picked by the user, kept by MyOnItemSelectedListener across rebuilds.
	 * continueOnReady reapplies it only when it is not 0, so the first entry is left to the
	 * adapter's default selection.
	 */
	private int storeSelectValue = 0;
	private Boolean loginFacebookActivated = false;
	protected View settingsGroupLoggedInBillingAndPayment;

	protected View settingsNotLoggedIn;
	TextView readTaC;

	protected TextView textUserEmail;
	protected TextView textUserName;
	protected TextView textViewBillingAddressSnippet;

	protected View preferences;
	protected View preferencesPriv;
	protected View activateDataUsageV;
	protected View listEntryTooltips;
	protected View listEntryQaEnvironment;
	protected View listEntryOss;
	protected View listEntryInformation;
	protected View listEntryPrivacy;
	protected View listEntryFeedback;
	protected View forgotPassword;
	protected TextView preferenceUserAccount;

	/** Classes for delegating the dialogs of the login in this Fragment **/
	private LoginFailedDialogController mLoginFailedDialogController;
	/**
	 * The two dialog helpers are created in onActivityCreated and get their services in fetchData,
	 * so fetchData relies on onActivityCreated having run first.
	 */
	private LoginFailedDialogs mLoginFailedDialogs;
	private EmailConfirmationDialogs mEmailConfirmationDialogs;

	/**
	 * Receives the user ID, password and addresses of a login that failed email verification, so
	 * its dialogs can resend or confirm the address.
	 */
	private EmailConfirmationActionListener mEmailConfirmationActionListener;

	protected Button buttonLogin;
	protected Button buttonCreateAccount;
	EditText editUsername;
	EditText editPassword;
	private boolean isVendorIdEnabled;
	private boolean isVendorIdAccount;

	/**
	 * Host activity cast in onAttach; it stays null when the activity does not implement
	 * SettingsMenuListener. The menu-entry click handlers and setEnd call through it.
	 */
	SettingsListFragment.SettingsMenuListener listener;
	/**
	 * The login in flight, or null once it has finished or failed. onResume shows the loading
	 * dialog again while it is active, and onDetach asks it to cancel.
	 */
	private TxtrBaseAsyncTask<Void, Void, AuthentificationResult> mLoginTask;

	/**
	 * Layout containing the external registration text view and icon
	 */
	protected View externalRegistrationLayout;

	/**
	 * Root View
	 */
	protected View mainView;

	protected View appentry;
	/**
	 * Created lazily inside the login task's background step and reused by later logins to sync
	 * its settings after authentication.
	 */
	private BeagleUtils mBeagleUtils;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof SettingsListFragment.SettingsMenuListener) {
			listener = (SettingsListFragment.SettingsMenuListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment is shown as a dialog, the dialog gets the login form's title.
		if (getDialog() != null) {
			getDialog().setTitle(R.string.formTitleLogin);
		}
		this.isTablet = LayoutUtils.isLargeDisplay(this.context);
		mainView = inflater.inflate(R.layout.settingsactivity, container, false);
		// Kept invisible until continueOnReady has set the state-dependent views, so the default
		// layout is not shown before the real one.
		mainView.setVisibility(View.INVISIBLE);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (TxtrApplication) getActivity().getApplication();

		// Each dialog helper and its action listener point at each other: the controller is built
		// from the dialogs and then registered back as their listener. The email-confirmation pair
		// is wired the same way.
		mLoginFailedDialogs = new LoginFailedDialogs(getActivity());
		mLoginFailedDialogController = new LoginFailedDialogController(
				mLoginFailedDialogs, getActivity());
		mLoginFailedDialogs.setDialogActionListener(mLoginFailedDialogController);
		
		mEmailConfirmationDialogs = new EmailConfirmationDialogs(getActivity());
		// The host activity must be a TxtrActivity, or this cast throws a ClassCastException.
		mEmailConfirmationActionListener = new EmailConfirmationActionListener((TxtrActivity)getActivity(), mEmailConfirmationDialogs);
		mEmailConfirmationDialogs.setDialogActionListener(mEmailConfirmationActionListener);

		this.editUsername = (EditText) getView().findViewById(
				R.id.settingsEditUserName);

		this.editPassword = (EditText) getView().findViewById(
				R.id.settingsEditPassword);

		this.buttonLogin = (Button) getView().findViewById(
				R.id.settingsButtonLoginLogout);

		this.buttonCreateAccount = (Button) getView().findViewById(
				R.id.settingsButtonCreateAccount);

		this.externalRegistrationLayout = getView().findViewById(
				R.id.externalRegistration_Layout);

		AppConfig appConfig = app.getAppConfig();
		// With email signup on and no migration to it in progress, the separate username intro
		// label is hidden; during migration it stays visible.
		if (appConfig.isSignupWithEmailEnabled()) {
			if (!appConfig.isMigrateToSignupWithEmailEnabled()) {
				getView().findViewById(R.id.labelPreferenceIntroUsername)
						.setVisibility(View.GONE);
			}
		}

		this.preferences = getView().findViewById(R.id.preferences);
		this.preferencesPriv = getView().findViewById(
				R.id.preferencesPriv);
		this.listEntryTooltips = getView().findViewById(
				R.id.preferenceTooltips);
		this.listEntryQaEnvironment = getView().findViewById(
				R.id.preferenceQaEnvironment);
		this.listEntryInformation = getView().findViewById(
				R.id.preferenceInformation);
		this.listEntryPrivacy = getView().findViewById(
				R.id.preferencePrivacy);
		this.listEntryOss = getView().findViewById(R.id.preferenceOss);

		checkCreateAccountButton();

		// The DRM groups and the more header start visible on phones and gone on tablets;
		// continueOnReady later picks which DRM group actually shows.
		getView().findViewById(R.id.settingsGroupAdobe).setVisibility(
				getVisibilityOfExtraOptions());

		getView().findViewById(R.id.settingsGroupAdobeLoggedIn).setVisibility(
				getVisibilityOfExtraOptions());

		getView().findViewById(R.id.preferenceHeaderMore).setVisibility(
				getVisibilityOfExtraOptions());

		mBeagleUI = (SettingsBeagleUI) getView()
				.findViewById(R.id.settingsBeagleUI);
		// The Beagle UI is optional in the layout. On tablets it is hidden and never initialised;
		// on phones it gets the app config, the base class's settings and its listener.
		if (mBeagleUI != null) {
			if (isTablet) {
				mBeagleUI.setVisibility(View.GONE);				
			} else {
			mBeagleUI.init(app.getAppConfig(), mSettings);
			mBeagleUI.setListener(mBeagleUIListener);
			}
		}

		// Runs last so that all four views it sizes have already been looked up above.
		resizeViews();
	}

	/**
	 * Gives the login fields and buttons a fixed width of 400 pixels on displays wider than 400,
	 * and makes them fill the row otherwise. For example, a display 800 wide gets 400-wide fields,
	 * while one 320 wide gets full-width ones. onConfigurationChanged calls it again because
	 * rotation changes the display width.
	 */
	protected void resizeViews() {
		if (getActivity().getWindowManager().getDefaultDisplay().getWidth() > 400) {
			this.editUsername.setWidth(400);
			this.editPassword.setWidth(400);
			this.buttonCreateAccount.setWidth(400);
			this.buttonLogin.setWidth(400);
		} else {
			this.editUsername.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			this.editPassword.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			this.buttonCreateAccount
					.setLayoutParams(new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
			this.buttonLogin.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Wires the inline login form and the settings list entries. It is called from continueOnReady
	 * on each rebuild, and each setter replaces the previous listener rather than adding another
	 * one.
	 */
	protected void initViews() {

		this.editPassword
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the Go action submits the form; returning false for any other
						// action leaves it to the default handling.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							login();
							handled = true;
						}
						return handled;
					}
				});

		readTaC = (TextView) getView().findViewById(R.id.settingsReadTac);

		// Both runnables read the store from the spinner when the link is tapped, so the terms or
		// privacy text matches the country selected at that moment. Both report the same analytics
		// screen path.
		Runnable tacAction = new Runnable() {
			@Override
			public void run() {
				String screen = "/settings/termsandconditions";
				analyticsService.reportGeneralEvent(screen);
				UserNature selectedCountry = CountrySelectionUtils
						.getSelectedCountry(spinnerStoreSelect, userService);
				TaCLauncher.displayTac(SettingsUserAccountFragment.this,
						selectedCountry, userService);
			}
		};
		Runnable privacyAction = new Runnable() {
			@Override
			public void run() {
				String screen = "/settings/termsandconditions";
				analyticsService.reportGeneralEvent(screen);
				UserNature selectedCountry = CountrySelectionUtils
						.getSelectedCountry(spinnerStoreSelect, userService);
				TaCLauncher.displayPrivacyPolicy(
						SettingsUserAccountFragment.this, selectedCountry,
						userService);
			}
		};
		// createClickableText turns the single string into two tappable spans bound to the
		// runnables above. LinkMovementMethod is what lets those spans receive taps.
		SpannableString tac = ClickableTextHelper.createClickableText(
				getString(R.string.acceptTacAndPrivacyPolicyLogin),
				readTaC.getCurrentTextColor(), tacAction, privacyAction);

		readTaC.setText(tac);
		readTaC.setMovementMethod(LinkMovementMethod.getInstance());

		if (this.getResources()
				.getBoolean(R.bool.settings_userAccount_hideTaC)) {
			this.readTaC.setVisibility(View.GONE);
		}

		final boolean showExternalRegistrationLink = this
				.getResources()
				.getBoolean(R.bool.settings_userAccount_externalRegistration);
		if (showExternalRegistrationLink) {
			externalRegistrationLayout.setVisibility(View.VISIBLE);

			externalRegistrationLayout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							launchExternalRegistration();
						}
					});
		} else {
			externalRegistrationLayout.setVisibility(View.GONE);
		}

		// Opens the create-account screen as an activity limited to this app's package and passes
		// the current action bar title. Request code 1 brings the result back to onActivityResult.
		this.buttonCreateAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
				intent.setPackage(SettingsUserAccountFragment.this.context
						.getPackageName()); 
							intent.putExtra(LoginActivity.ACTIONBAR_TITLE,getActivity().getActionBar().getTitle());
				startActivityForResult(intent, 1);
			}
        });

		this.textViewBillingAddressSnippet = (TextView) getView().findViewById(
				R.id.settingsTextBillingAddressSnippet);

		getView().findViewById(R.id.preferenceHeaderMore).setVisibility(
				getVisibilityOfExtraOptions());

		// The tooltips and QA-environment entries appear only when their config flag is set, and
		// even then tablets hide them via getVisibilityOfExtraOptions.
		if (app.getAppConfig().isTooltipsEnabled()) {
			this.listEntryTooltips.setVisibility(this
					.getVisibilityOfExtraOptions());
			this.listEntryTooltips.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEntrySelected(SettingsListFragment.MenuEntry.TOOLTIP, null, true);
				}
			});
		} else {
			this.listEntryTooltips.setVisibility(View.GONE);
		}

		if (app.getAppConfig().isDebugModeEnabled()) {
			this.listEntryQaEnvironment.setVisibility(this
					.getVisibilityOfExtraOptions());
			this.listEntryQaEnvironment
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onEntrySelected(SettingsListFragment.MenuEntry.QAENVIRONMENT,
									null, true);
						}
					});
		} else {
			this.listEntryQaEnvironment.setVisibility(View.GONE);
		}

		this.listEntryInformation.setVisibility(this
				.getVisibilityOfExtraOptions());
		// Each list entry reports its screen path to analytics and hands the listener a bundle
		// from WebViewBundleUtil describing the page to open.
		this.listEntryInformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String screen = "/settings/info";
				analyticsService.reportGeneralEvent(screen);
				listener.onEntrySelected(SettingsListFragment.MenuEntry.INFORMATION,
						WebViewBundleUtil.createInformationBundle(context),
						true);
			}
		});

		this.listEntryPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String screen = "/settings/privacy";
				analyticsService.reportGeneralEvent(screen);
				listener.onEntrySelected(SettingsListFragment.MenuEntry.PRIVACY,
						WebViewBundleUtil.createPrivacyBundle(context), true);
			}
		});

		this.listEntryOss.setVisibility(this.getVisibilityOfExtraOptions());
		this.listEntryOss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String screen = "/settings/oss";
				analyticsService.reportGeneralEvent(screen);
				listener.onEntrySelected(SettingsListFragment.MenuEntry.OSSLICENSE,
						WebViewBundleUtil.createOssBundle(context), true);
			}
		});
		// The name and email start blank; continueOnReady fills them in for a logged-in user.
		textUserName = (TextView) getView().findViewById(R.id.settingsTextUserName);
		textUserName.setText("");

		textUserEmail = (TextView) getView().findViewById(R.id.settingsTextUserEmail);
		textUserEmail.setText("");
	}

	@Override
	public void onResume() {

		// Clears the logged-in details before the base class resumes, so old account data does not
		// stay visible until continueOnReady fills it in again.
		resetViews();

		// A login still running across a pause gets its loading dialog back; continueOnPostExecute
		// or onError dismisses it.
		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			showLoadingDialog();
		}
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			mLoginTask.cancel(false);
		}
	}

	@Override
	public void fetchData() throws Exception {
		super.fetchData();

		// All four services must be present. Otherwise no state is read, and continueOnReady,
		// which checks the same services, also returns early.
		if ((this.userService == null) || (this.drmService == null)
				|| (this.analyticsService == null)
				|| (this.serverService == null)) {
			// We cannot work with incomplete services
			return;
		}

		// The dialog helpers receive their services here, after the null check above, rather than
		// when they are constructed.
		mLoginFailedDialogs.setServices(userService, localService);
		mLoginFailedDialogController.setServices(userService, localService, serverService);
		mEmailConfirmationActionListener.setServices(userService);

		// Failing to reach the server for the user nature shows a toast but does not stop the rest
		// of the fetch.
		try {
			this.userService.detectAndSetUserNature();
		} catch (IOException e) {
			ToastHelper.showErrorToast(this.context, this.context.getString(R.string.messageUnableToContactServer));
		}

		this.isVendorIdEnabled = this.userService.isVendorIdEnabled();
		this.isVendorIdAccount = this.userService.isVendorIdAccount();
		// Billing and payment details are requested only for a logged-in user whose app config has
		// no external store. Any exception there shows the same toast and leaves the earlier field
		// values in place.
		this.loggedIn = this.userService.isAuthentified();
		if (this.loggedIn) {
			try {

				AppConfig appConfig = ((TxtrApplication) context.getApplication()).getAppConfig();
				if(!appConfig.isExternalStoreEnabled()){
					this.billingAddressProvided = this.userService.isBillingAddressProvided();
					this.paymentMethod = this.userService.getPaymentMethod();
					this.billingAddressSnippet = this.userService
						.getBillingAddressSnippet();					
				}
			} catch (Exception e) {

				ToastHelper.showErrorToast(this.context, this.context
						.getString(R.string.messageUnableToContactServer));
			}
		}
		// The service is asked again rather than reusing loggedIn. For a logged-out user with
		// several stores, the store list for the spinner is loaded; an IOException leaves
		// userNatures unchanged, possibly null.
		if (!userService.isAuthentified()) {
			loggedIn = false;
			if (userService.isMultiStoreEnabled()) {
				try {
					userNatures = userService.getUserNatures();
				} catch (IOException e) {

				}
			}
		}

		this.activated = this.drmService.isDeviceActivated();
	}

	@Override
	public void continueOnReady() {

		if ((this.userService == null) || (this.drmService == null)
				|| (this.analyticsService == null)
				|| (this.serverService == null)) {
			// We cannot work with incomplete services
			return;
		}

		mainView.setVisibility(View.VISIBLE);
		// With a single store, the whole store-selection block is hidden.
		if (!userService.isMultiStoreEnabled()) {
			this.getView().findViewById(R.id.storeSelectionCompound)
					.setVisibility(View.GONE);
		}

		if (mBeagleUI != null) {
			mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
		}

		// After a fetch error, or when the activity is gone, the root stays visible but no
		// listeners are wired and nothing further is built.
		if (this.getErrorMessage() != null || this.getActivity() == null) {
			return;
		}
		String screen = "/settings/main";
		analyticsService.reportGeneralEvent(screen);

		this.initViews();

		View drmSettingsNotLoggedIn = getView().findViewById(
				R.id.settingsGroupAdobe);
		View drmSettingsLoggedIn = getView().findViewById(
				R.id.settingsGroupAdobeLoggedIn);

		adobePref = this.getView().findViewById(R.id.settingsPreferenceAdobe);
		adobeHeader = this.getView().findViewById(R.id.adobeHeading);
		settingsGroupLoggedInBillingAndPayment = this.getView()
				.findViewById(
						R.id.settingsGroupLoggedInBillingAndPayment);
		settingsNotLoggedIn = getView().findViewById(
				R.id.settingsGroupNotLoggedIn);

		forgotPassword = getView().findViewById(R.id.forgotPassword);

		View settingsLoggedIn = getView().findViewById(R.id.settingsGroupLoggedIn);
		this.textUserName = (TextView) getView().findViewById(R.id.settingsTextUserName);
		this.textUserEmail = (TextView) getView().findViewById(R.id.settingsTextUserEmail);
		View billingAddressPref = getView().findViewById(
				R.id.settingsPreferenceBillingAddress);

		View userInfoPref = getView()
				.findViewById(R.id.settingsPreferenceUser);

		View paymentPref = getView().findViewById(R.id.settingsPreferencePayment);
		TextView forgetPassword = (TextView) getView()
				.findViewById(R.id.settingsForgetPassword);
		spinnerStoreSelect = (Spinner) getView().findViewById(
				R.id.settingsSpinnerStoreSelect);

		View changePassword = this.getView().findViewById(
				R.id.settingsChangePassword);
		this.activateDataUsageV = this.getView().findViewById(
				R.id.activateDataUsage);
		this.preferenceUserAccount = (TextView) this.getView().findViewById(
				R.id.preferenceUserAccount);

		// When this build hides billing and payment, the private preferences group shows on phones
		// instead. A non-empty external store URL hides that group again either way.
		if (!this.getResources().getBoolean(
				R.bool.show_billing_address_and_payment_method)) {
			settingsGroupLoggedInBillingAndPayment.setVisibility(View.GONE);
			this.preferencesPriv.setVisibility(this
					.getVisibilityOfExtraOptions());
		}

		String getExternalStoreUrl = ((TxtrApplication) getActivity().getApplication()).getAppConfig().getExternalStoreUrl();
		if (getExternalStoreUrl != null && getExternalStoreUrl.length() >0) {
			preferencesPriv.setVisibility(View.GONE);
		}

		adobePref.setVisibility(View.VISIBLE);

		// Without analytics in this build, the data-usage row is hidden and the stored setting is
		// forced off, so the checkbox below reads false.
		if (this.getResources().getBoolean(R.bool.activate_analytics)) {
			this.activateDataUsageV.setVisibility(View.VISIBLE);
		} else {
			this.activateDataUsageV.setVisibility(View.GONE);
			// Disable data usage per default if UI is not available.
			Settings.getInstance(this.context).setActivateDataUsage(false);
		}

		final CheckBox activateDataUsage = (CheckBox) getView().findViewById(
				R.id.checkboxActivateDataUsage);
		// The checkbox mirrors the stored setting; its change listener is attached only in the
		// logged-in branch.
		activateDataUsage.setChecked(Settings.getInstance(this.context)
				.getActivateDataUsage());

		// Logged-in layout: shows the account group and preferences, and hides the inline login
		// form, terms text, password links, external registration and data-usage row.
		if (loggedIn) {
			this.preferenceUserAccount.setText(this.getResources().getString(
					R.string.preferenceUserAccount));
			this.getView().findViewById(R.id.appentry).setVisibility(View.GONE);
			settingsLoggedIn.setVisibility(View.VISIBLE);
			this.preferences.setVisibility(View.VISIBLE);
			settingsNotLoggedIn.setVisibility(View.GONE);
			forgetPassword.setVisibility(View.GONE);
			getView().findViewById(R.id.changeUserDataDetails).setVisibility(
					View.GONE);
			this.readTaC.setVisibility(View.GONE);
			forgotPassword.setVisibility(View.GONE);
			getView().findViewById(R.id.loginCompound).setVisibility(View.GONE);
			getView().findViewById(R.id.externalRegistration_Layout)
					.setVisibility(View.GONE);

			getView().findViewById(R.id.activateDataUsage).setVisibility(
					View.GONE);

			// With the username hidden, the name line shows the mail address extracted from the
			// user service, or the given fallback text, and the separate email line is hidden.
			Boolean hideUsername = this.getResources().getBoolean(
					R.bool.settings_remove_username);
			if (hideUsername) {
				textUserName.setText(ValidationUtils.extractMailAddress(
						userService, "N\\A"));
				this.textUserEmail.setVisibility(View.GONE);
			} else {
				this.textUserName.setText(userService.getUserName());
				setTextUserEmail();
			}

			// Each account entry needs a network connection; without one, the tap only shows an
			// error toast.
			userInfoPref.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ConnectivityHelper.getInstance().isConnected(
							context)) {
						ToastHelper
								.showErrorToast(context,
										R.string.messageNeedInternet);
					} else {
						// Check if External Manage Account Option is
						// enabled.
						final boolean showExternalManageAccount = getResources()
								.getBoolean(
										R.bool.settings_showExternalManageAccount);
						// The replacement fragment class is named in a string resource and created
						// by reflection. It replaces the activity's content layout and is pushed
						// on the back stack under its simple class name, so Back returns here.
						if (showExternalManageAccount) {

							final String fragmentClassName = getResources()
									.getString(
											R.string.settings_externalManageAccountFragmentTag);
							final Fragment fragment = getExternalManagerFragment(fragmentClassName);
							context.getSupportFragmentManager()
									.beginTransaction()
									.replace(
											((TxtrActivity)getActivity()).getContentLayoutId(),
											fragment)
									.addToBackStack(
											fragment.getClass()
													.getSimpleName())
									.commit();
						} else {
							// Fallback: switch to the second level user
							// preferences screen
							Intent intent = new Intent(
									"com.brilatec.android.intent.action.SHOW_SETTINGS_USERPREF");
							startFragmentForResult(intent, 1);
						}

					}
				}
			});

			billingAddressPref.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ConnectivityHelper.getInstance().isConnected(
							context)) {
						ToastHelper
								.showErrorToast(context,
										R.string.messageNeedInternet);
					} else {
						// Switch to second level settings screen
						Intent intent = new Intent(
								"com.brilatec.android.intent.action.SHOW_SETTINGS_BILLINGADDRESS");
						
							intent.setPackage(getActivity().getPackageName()); 
							startFragmentForResult(intent, 1);
					}
				}
			});

			paymentPref.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ConnectivityHelper.getInstance().isConnected(
							context)) {
						ToastHelper
								.showErrorToast(context,
										R.string.messageNeedInternet);
					} else {
						// Switch to second level settings screen
						Intent intent = new Intent(
								"com.brilatec.android.intent.action.SHOW_SETTINGS_PAYMENTMETHOD");
						// The current payment method travels as an extra to the payment screen,
						// which is opened for a result with request code 1.
						intent.putExtra("extra.current.paymentmethod",
								paymentMethod);
						startFragmentForResult(intent, 1);
					}
				}
			});

			activateDataUsage
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Settings.getInstance(
									SettingsUserAccountFragment.this.context)
									.setActivateDataUsage(isChecked);
						}
					});
			changePassword.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEntrySelected(SettingsListFragment.MenuEntry.CHANGEPASSWORD, null,
							true);
				}
			});

			// A check mark and the snippet appear only when the service reported an address and
			// returned a snippet. Otherwise a question mark shows and the snippet is made
			// INVISIBLE, which keeps its space in the layout.
			if (billingAddressProvided && billingAddressSnippet != null) {
				setStatusYes(getView().findViewById(
						R.id.settingsImageViewStatusBillingAddress));
				textViewBillingAddressSnippet.setVisibility(View.VISIBLE);
				textViewBillingAddressSnippet
						.setText(billingAddressSnippet);
			} else {
				setStatusNo(getView().findViewById(
						R.id.settingsImageViewStatusBillingAddress));
				textViewBillingAddressSnippet.setVisibility(View.INVISIBLE);
			}
			// Payment status follows the same pattern, keyed on paymentMethod alone.
			if (paymentMethod != null) {
				setStatusYes(getView().findViewById(
						R.id.settingsImageViewStatusPayment));
				TextView paymentMethodTextView = (TextView) getView()
						.findViewById(R.id.settingsTextPaymentMethod);
				paymentMethodTextView.setText(paymentMethod);
				paymentMethodTextView.setVisibility(View.VISIBLE);
			} else {
				setStatusNo(getView()
						.findViewById(R.id.settingsImageViewStatusPayment));
				TextView paymentMethodTextView = (TextView) getView()
						.findViewById(R.id.settingsTextPaymentMethod);
				paymentMethodTextView.setVisibility(View.INVISIBLE);
			}

			adobePref.setVisibility(View.VISIBLE);

			// For a logged-in user, the DRM section needs a connection and must not be a vendor-ID
			// account while vendor IDs are enabled. For example, vendor IDs on with a vendor-ID
			// account hides it, while vendor IDs off shows it whatever the account type.
			if (ConnectivityHelper.getInstance().isConnected(
					this.context)
					&& (!this.isVendorIdEnabled || (this.isVendorIdEnabled && !this.isVendorIdAccount))) {
				adobeHeader.setVisibility(this
						.getVisibilityOfExtraOptions());

				// An activated device shows the logged-in DRM group with its current DRM ID, and
				// that entry opens the DRM preference. An unactivated device shows the other
				// group, whose entry opens the same preference.
				if (activated) {
					drmSettingsLoggedIn.setVisibility(this
							.getVisibilityOfExtraOptions());

					drmSettingsNotLoggedIn.setVisibility(View.GONE);
					((TextView) getView().findViewById(
							R.id.settingsTextAdobeIdLoggedIn))
							.setText(this.drmService.getAdobeDRMID());

					getView().findViewById(R.id.settingsPreferenceAdobeLogOut)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The flag is tested at tap time, using the value from the
									// last fetch.
									if (activated) {
										listener.onEntrySelected(
												SettingsListFragment.MenuEntry.PREFERENCEADOBE,
												null, true);
									}
								}
							});
				} else {
					drmSettingsNotLoggedIn.setVisibility(this
							.getVisibilityOfExtraOptions());

					drmSettingsLoggedIn.setVisibility(View.GONE);

					adobePref.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!activated) {
								listener.onEntrySelected(
										SettingsListFragment.MenuEntry.PREFERENCEADOBE, null,
										true);
							}
						}
					});

				}

			} else {
				drmSettingsNotLoggedIn.setVisibility(View.GONE);
				drmSettingsLoggedIn.setVisibility(View.GONE);
				adobeHeader.setVisibility(View.GONE);

			}

		} else {

			this.preferenceUserAccount.setText(this.getResources().getString(
					R.string.preferenceUserAccount2));

			settingsLoggedIn.setVisibility(View.GONE);
			TxtrConnector connector = (TxtrConnector) ServerConnector
					.getConnector(this.context);
			String server_endpoint = connector.getServerEndpoint();
			// When the app name contains a particular string, the recovery link is HTML pointing
			// at the server. For example, endpoint E and app name N give E/N/resetpassword, opened
			// through LinkMovementMethod.
			if (getString(R.string.app_name).contains("foyles")) {
				String text = " <a href=\"" + server_endpoint + "/"
						+ getString(R.string.app_name) + "/resetpassword\">"
						+ getString(R.string.settingForgetPassword) + "</a>";
				forgetPassword.setVisibility(View.VISIBLE);
				forgetPassword.setText(Html.fromHtml(text));
				forgetPassword.setMovementMethod(LinkMovementMethod
						.getInstance());
			} else {
				forgetPassword.setVisibility(View.VISIBLE);
				TextView forgetPasswordText = (TextView) getView()
						.findViewById(R.id.settingsForgetPassword);
				// Otherwise the text is underlined, and a resource flag decides whether a tap
				// opens an external recovery URL or the in-app forgot-password dialog.
				SpannableString content = new SpannableString(
						getString(R.string.settingForgetPassword));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				forgetPasswordText.setText(content);
				
				/*
				 * Set Listener for external or in app recovery
				 */
				OnClickListener forgottenPasswordOnClickListener = null;
				final boolean useExternalPasswordRecovery = getResources()
						.getBoolean(
								R.bool.settings_userAccount_externalPasswordRecovery);
				if (useExternalPasswordRecovery) {

					forgottenPasswordOnClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							launchExternalPasswordRecovery();
						}
					};

				} else {

					forgottenPasswordOnClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLoginFailedDialogs.showForgotPasswordDialog();
						}
					};
				}

				forgetPasswordText
						.setOnClickListener(forgottenPasswordOnClickListener);
			}

			buttonLogin.setText(getString(R.string.buttonLabelLogin));

			// The inline form's login button is labelled and wired only in this logged-out branch.
			this.buttonLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					login();
				}
			});

			// With no login, an activated device still shows its DRM ID and a route to the DRM
			// login screen. An unactivated device shows the DRM entry only when vendor IDs are
			// off; with vendor IDs on, the whole DRM section is hidden.
			if (activated) {
				drmSettingsNotLoggedIn.setVisibility(View.GONE);
				drmSettingsLoggedIn.setVisibility(this
						.getVisibilityOfExtraOptions());
				adobeHeader.setVisibility(this.getVisibilityOfExtraOptions());

				((TextView) getView().findViewById(
						R.id.settingsTextAdobeIdLoggedIn)).setText(this.drmService
						.getAdobeDRMID());

				getView().findViewById(
						R.id.settingsPreferenceAdobeLogOut).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (activated) {
									Intent intent = new Intent(
											"com.brilatec.android.intent.action.SHOW_SETTINGS_ADOBELOGIN");
									startFragment(intent);
								}
							}
						});
			} else if (!isVendorIdEnabled) {
				adobeHeader.setVisibility(this.getVisibilityOfExtraOptions());
				drmSettingsNotLoggedIn.setVisibility(this
						.getVisibilityOfExtraOptions());

				drmSettingsLoggedIn.setVisibility(View.GONE);

				adobePref.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!activated) {
							Intent intent = new Intent(
									"com.brilatec.android.intent.action.SHOW_SETTINGS_ADOBELOGIN");
							startFragment(intent);
						}
					}
				});

			} else {

				adobeHeader.setVisibility(View.GONE);
				drmSettingsNotLoggedIn.setVisibility(View.GONE);
				drmSettingsLoggedIn.setVisibility(View.GONE);

			}

			// layoutModification then hides the inline form prepared above and shows the
			// first-time entry points instead.
			this.layoutModification();
		}

		// The store spinner is filled in both states, from the list fetched earlier and the
		// current user nature.
		CountrySelectionUtils.setAdapterForCountrySelection(getActivity(),
				localService, userService, spinnerStoreSelect, userNatures,
				userService.getUserNature());

		// Restores the user's previous choice after the adapter has been set, before the selection
		// listener is attached.
		if (storeSelectValue != 0) {
			spinnerStoreSelect.setSelection(storeSelectValue, true);
		}

		spinnerStoreSelect.setOnItemSelectedListener(new MyOnItemSelectedListener());

		// Closes the loading dialog that onResume may have shown, then lets the base class finish.
		dismissLoadingDialog();
		super.continueOnReady();
	}

	/**
	 * Records only the position; login and verifyInput read the selected item straight from the
	 * spinner.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			storeSelectValue = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Hides the keyboard, validates the form, then authenticates in the background. The username
	 * and password are copied into finals and both fields are cleared before the task starts. The
	 * chosen store is taken only when the spinner actually holds a UserNature, which also covers
	 * an empty selection.
	 */
	public void login() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
				.getApplicationWindowToken(), 0);
		String error = verifyInput();
		if (error != null) {
			DialogFactory.createSimpleInfoDialog(this.context,
					getString(R.string.messageTitleDataMissing), error);
		} else {
			showLoadingDialog();

			UserNature userNature = null;
			if (this.spinnerStoreSelect != null) {
				Object selectedItem = this.spinnerStoreSelect.getSelectedItem();
				if (selectedItem instanceof UserNature) {
					userNature = (UserNature) selectedItem;
				}
			}

			final UserNature selectedUserNature = userNature;

			final String userName = editUsername.getText().toString();
			editUsername.setText(null); // remove the username and the password
										// saves additional security because
										// they must be type again in advance.
			final String password = editPassword.getText().toString();
			editPassword.setText(null); // remove the password

			this.mLoginTask = new TxtrBaseAsyncTask<Void, Void, AuthentificationResult>() {

				@Override
				protected AuthentificationResult performTaskInBackground(
						Void... params) throws UserService.UserServiceException,
						DRMManager.DRMException, IOException {
					// Choosing a store whose name differs from the current user nature marks the
					// store for reload before the login switches to it.
					if (selectedUserNature != null) {				

						if (!userService.getUserNature().getName().equals(selectedUserNature.getName())) {
							app.setReloadStore(true);
						}					
						
						userService.setUserNature(selectedUserNature);
					}

					AuthentificationResult authentifyUser = userService.authentifyUser(
							userName, password);
					// For an account in the FACEBOOK namespace that has no user name, the display
					// name is requested through the Facebook SDK for the current user and stored
					// in Settings. JSON and network failures are only printed, and login
					// continues.
					if (userService.getUserName() == null && userService.getNameSpace() != null && userService.getNameSpace().equals("FACEBOOK")) {
						    Facebook mFb = new Facebook(context.getResources().getString(R.string.facebook_app_id));

							try	{
								String resp;
								resp = mFb.request(UserServiceUtils.getUserNameWithoutSemiColumm(UserServiceUtils.getCurrentUser(context)), new Bundle(), "GET");
								try {
									JSONObject json = Util.parseJson(resp);
									String fbUserName = json.getString("name");
									Settings.getInstance(context.getApplicationContext()).setFacebookUserName(fbUserName);						

								} catch (JSONException e) {
									e.printStackTrace();
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
					}
							
					// After authentication, the server cache is invalidated and the cached library
					// list dropped, so later reads are not served from the previous account's
					// data.
					serverService.invalidateCache(true);

					// Refresh Cached Documents List
					app.setCachedLibraryDocuments(null);

					if (mBeagleUtils == null) {
						mBeagleUtils = new BeagleUtils();
					}
					mBeagleUtils
							.syncBeagleSettings(context, userService);

					isVendorIdAccount = userService.isVendorIdAccount();

					// A vendor-ID account in an app with vendor IDs enabled also authenticates the
					// device with the same credentials. If the device is already activated, its
					// current DRM ID is first recorded as deactivated.
					if (isVendorIdAccount
							&& app.getAppConfig().isVendorIdEnabled()) {


						if (drmService.isDeviceActivated()) {
							app.setDeactivatedAdobeID(drmService.getAdobeDRMID(), false);
						}						

						userService.authentifyDevice(userName, password, drmService);
					}

					// Success, including the password-change-required variant, switches data usage
					// on.
					if (authentifyUser != null
							&& (authentifyUser.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS ||
									authentifyUser.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED)) {
							Settings.getInstance(getActivity())
						.setActivateDataUsage(true);
					}
						
					return authentifyUser;
				}

				@Override
				protected void continueOnPostExecute(
						AuthentificationResult authentifyUser) {
					dismissLoadingDialog();
					mLoginTask = null;
					// Only a non-null result with a failure code takes the failure path. Success,
					// password-change-required and a null result all go to setEnd, which reloads
					// this screen and the menu.
					if (authentifyUser != null
							&& authentifyUser.getResultCode() != AuthentificationResult.AuthResultCode.SUCCESS
							&& authentifyUser.getResultCode() != AuthentificationResult.AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED) {
						editPassword.setText("");
						
						switch (authentifyUser.getResultCode()) {
						case EMAIL_VERIFICATION_DEADLINE_EXPIRED:
							String pendingEmail = authentifyUser.getPendingVerificationEmail();
							String email = authentifyUser.getEmail();
							
							mEmailConfirmationActionListener.setAccountData(
									authentifyUser.getAuthenticatedUserID(),
									password, email, pendingEmail);
							// The server strings are checked for being empty and for the literal
							// text "null". A usable pending address means a confirmation mail is
							// outstanding, so the resend dialog is offered together with the
							// feedback address from VerificationEmailHelper.
							if (pendingEmail != null && pendingEmail.length() > 0 && !pendingEmail.equals("null")) {
								// To show the resend confirmation mail dialog we only need the pending email
								final String feedbackEmail = VerificationEmailHelper
										.getFeedbackEmailAddress(
												getActivity(),
												userService);
								mEmailConfirmationDialogs
										.showResendConfirmationDialog(
												pendingEmail, feedbackEmail);
								
							} else {
								String userName = authentifyUser.getAuthenticatedUserName();
								// Otherwise, a known email gives the not-confirmed dialog, flagged
								// when the user name is the email itself; no email gives the
								// email-required dialog.
								if (email != null && email.length() > 0 && !email.equals("null")) {
									// To show the please confirm email dialog we need to pass the pending email as data
									boolean userNameIsEmailAddress = email.equals(userName);
									
									mEmailConfirmationDialogs
											.showEmailAddressNotConfirmedDialog(
													false,
													userNameIsEmailAddress,
													userName, email, null);
								} else {
									mEmailConfirmationDialogs
											.showEmailAddressRequiredDialog(
													false, false, userName, null);
								}
							}
							
							break;
						case PASSWORD_EXPIRED:
							mLoginFailedDialogController.handlePasswordExpired();
							break;
						case LOCKEDOUT:
							// The locked-account handler receives the store chosen for this login
							// attempt.
							mLoginFailedDialogController.handleAccountLocked(selectedUserNature);
							break;
						default:
							mLoginFailedDialogController.handleAuthenticationFailure();
							break;
						}
					} else {		
						setEnd();
					}
				}

				// Exceptions from the background step land here. DRM failures become a toast built
				// by DRMExceptionHelper, invalid-authentication errors go to the fragment's own
				// onError, and anything else shows its message in a login-failed dialog. The
				// password field is cleared in every case.
				@Override
				protected void onError() {
					dismissLoadingDialog();
					mLoginTask = null;
					editPassword.setText("");
					Exception error = getError();
					if (error instanceof DRMManager.DRMException) {
						ToastHelper.showErrorToast(context,
								DRMExceptionHelper.getMessage(context,
										(DRMManager.DRMException) error));
					} else if (error instanceof AuthenticationInvalidTxtrException) {
						SettingsUserAccountFragment.this.onError(error);
					} else {
						DialogFactory.createSimpleInfoDialog(context,
								getString(R.string.messageTitleLoginFailed),
								error.getMessage());
					}
				}
			};
			this.mLoginTask.execute();
		}
	}

	private void launchExternalRegistration() {
		// The registration URL comes from StagingSettings and opens in whatever app handles it.
		final String externalRegistrationLink = StagingSettings
				.getExternalRegistrationUrl(context);

		launchBrowserByStringURL(externalRegistrationLink);
	}
	
	private void launchExternalPasswordRecovery() {
			final String externalPasswordRecoveryURL = StagingSettings
					.getExternalPasswordRecoveryUrl(context);
	
			launchBrowserByStringURL(externalPasswordRecoveryURL);
		}
	
	/**
	 * Parses the string into a Uri and starts an ACTION_VIEW intent on the context; registration
	 * and password recovery both use it.
	 */
	private final void launchBrowserByStringURL(String externalRegistrationLink) {
		final Uri externalRegistrationUri = Uri.parse(externalRegistrationLink);
		final Intent externalRegistrationIntent = new Intent(
				Intent.ACTION_VIEW, externalRegistrationUri);
		context.startActivity(externalRegistrationIntent);
	}

	/**
	 * Marks a status icon as done with a check mark. The view must be an ImageView, otherwise an
	 * IllegalArgumentException is thrown.
	 */
	protected void setStatusYes(View imageView) {
		if (!(imageView instanceof ImageView)) {
			throw new IllegalArgumentException("Not an ImageView");
		}
		ImageView iv = (ImageView) imageView;
		iv.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
		iv.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks a status icon as open with a question mark, under the same ImageView requirement.
	 */
	protected void setStatusNo(View imageView) {
		if (!(imageView instanceof ImageView)) {
			throw new IllegalArgumentException("Not an ImageView");
		}
		ImageView iv = (ImageView) imageView;
		iv.setImageDrawable(getResources().getDrawable(R.drawable.question_mark));
		iv.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the icon while keeping its space, under the same ImageView requirement; resetViews
	 * uses it.
	 */
	protected void setStatusUnknown(View imageView) {
		if (!(imageView instanceof ImageView)) {
			throw new IllegalArgumentException("Not an ImageView");
		}
		imageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Deletes each local document the app does not count as provisioned, then reloads the local
	 * service so its list reflects the deletions.
	 */
	private void deleteLocalDocuments() {

		Collection<LocalDocument> documents = this.localService
				.getLocalDocuments();

		for (LocalDocument document : documents) {
			if (!this.app.isProvisionedDocument(document.getDocumentID())) {
				this.localService.deleteDocument(document);
			}
		}

		this.localService.reload();
	}

	/**
	 * Verifies user input.
	 * 
	 * @return The error message String if there is an error, null else.
	 */
	protected String verifyInput() {
		String message = null;
		// Checks stop at the first problem: an empty username, then an empty password, then, with
		// several stores, no store chosen. Whitespace-only input counts as empty, so a username of
		// three spaces gives the data-missing message, worded for email signup when that is active
		// without migration.
		if (editUsername.getText().toString().trim().equals("")) {
			AppConfig appConfig = this.app.getAppConfig();
			if (appConfig.isSignupWithEmailEnabled() && !appConfig.isMigrateToSignupWithEmailEnabled()) {
				message = getString(R.string.messageDataMissingSignupWithEmail);
			} else {
				message = getString(R.string.messageDataMissing);
			}
		} else {
			if (editPassword.getText().toString().trim().equals("")) {
				message = getString(R.string.messagePasswordEmpty);
			} else {
				if (this.userService.isMultiStoreEnabled()) {
					UserNature selectedItem = null;
					// A selection that is not a UserNature, or a UserNature without a name, counts
					// as no store chosen.
					if (spinnerStoreSelect.getSelectedItem() instanceof UserNature) {
						selectedItem = (UserNature) spinnerStoreSelect
								.getSelectedItem();
					}
					if (selectedItem == null || selectedItem.getName() == null) {
						return getString(R.string.errorStoreNotSelected);
					}
				}
			}
		}
		return message;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		resizeViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 123 closes the hosting activity. Any other code, including a cancel,
		// reloads through setEnd.
		if (resultCode == 123) {
			getActivity().finish();
		} else {
			setEnd();
		}
	}

	public int getVisibilityOfExtraOptions() {
		// For example, a tablet gets GONE and a phone VISIBLE for every optional entry.
		return (this.isTablet) ? View.GONE : View.VISIBLE;
	}

	/**
	 * reload is inherited from the base class. The listener then rebuilds the settings menu, so a
	 * login or logout shows in both places.
	 */
	public void setEnd() {
		reload();
		listener.reloadMenu();
	}

	public void checkCreateAccountButton() {
		this.createButtonActivated = this.app.getAppConfig()
				.isCreateAcEnabled();
		// With account creation disabled by config, the create-account text, the inline button and
		// the first-time entry are all hidden.
		if (!createButtonActivated) {
			getView().findViewById(R.id.settingsCreateAccountText)
					.setVisibility(View.GONE);

			getView().findViewById(R.id.settingsButtonCreateAccount)
					.setVisibility(View.GONE);

			getView().findViewById(R.id.firstTimeCreateAccount).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Replaces the inline form with the first-time entry points for a logged-out user. The form,
	 * terms, recovery link, DRM views and data-usage row are hidden and the appentry block shown;
	 * its login and create-account items open their activities for a result only when a connection
	 * exists.
	 */
	public void layoutModification() {

		settingsNotLoggedIn.setVisibility(View.GONE);
		this.preferences.setVisibility(this.getVisibilityOfExtraOptions());
		this.readTaC.setVisibility(View.GONE);
		forgotPassword.setVisibility(View.GONE);
		getView().findViewById(R.id.settingsGroupAdobeLoggedIn).setVisibility(
				View.GONE);
		getView().findViewById(R.id.loginCompound).setVisibility(View.GONE);
		getView().findViewById(R.id.externalRegistration_Layout).setVisibility(
				View.GONE);

		adobePref.setVisibility(View.GONE);
		adobeHeader.setVisibility(View.GONE);
		getView().findViewById(R.id.activateDataUsage).setVisibility(View.GONE);
		getView().findViewById(R.id.appentry).setVisibility(View.VISIBLE);
		final View logInView = getView().findViewById(R.id.firstTimeLogIn);
		logInView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConnectivityHelper ch = ConnectivityHelper.getInstance();
				if (!ch.isConnected(context)) {
					DialogFactory.createSimpleInfoDialog(context,
							getString(R.string.formTitleLogin),
							getString(R.string.messageNeedInternet));
				} else {
					// Switch to Second Level Settings Activity
					Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_LOGIN");
					intent.setPackage(context.getPackageName()); 
					intent.putExtra(LoginActivity.ACTIONBAR_TITLE,getActivity().getActionBar().getTitle());
					startActivityForResult(intent, 1);
				}
			}

		});

		View createAccountView = getView().findViewById(R.id.firstTimeCreateAccount);
		createAccountView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConnectivityHelper ch = ConnectivityHelper.getInstance();
				if (!ch.isConnected(context)) {
					DialogFactory.createSimpleInfoDialog(context,
							getString(R.string.formTitleCreateAccount),
							getString(R.string.messageNeedInternet));			
				} else {
					// Switch to Second Level Settings Activity
					Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
					intent.putExtra(LoginActivity.ACTIONBAR_TITLE,getActivity().getActionBar().getTitle());
					intent.setPackage(context.getPackageName()); 
					startActivityForResult(intent, 1);
				}
			}

		});
		
		loginFacebookActivated = this.app.getAppConfig().isFacebookEnabled();
		if (loginFacebookActivated) {
			// The social login entry is looked up in the activity's view hierarchy rather than
			// this fragment's view, and it becomes visible only when the config enables it.
			View facebookLogInView = getActivity().findViewById(R.id.firstTimeFacebookLogin);
			facebookLogInView.setVisibility(View.VISIBLE);			
			facebookLogInView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final ConnectivityHelper ch = ConnectivityHelper.getInstance();
					if (!ch.isConnected(context)) {
						DialogFactory.createSimpleInfoDialog(context,
								getString(R.string.formTitleLogin),
								getString(R.string.messageNeedInternet));			
					} else {
						forwardToSelectStoreActivity();
					}
				}
			});
		}	
	}

	/**
	 * Opens the store selection screen as an activity, on the path reached from the social login
	 * entry.
	 */
	protected void forwardToSelectStoreActivity() {
		  Intent intent = new Intent(context, SettingsCreateAccountSelectStoreActivity.class);
		  startActivityForResult(intent, Activity.RESULT_OK);			
	}	
	
	/**
	 * Builds a fragment from a class name by reflection. A null or empty name, or any failure to
	 * load, instantiate or cast the class, is logged and yields null.
	 */
	private final Fragment getExternalManagerFragment(String fragmentName) {
		Fragment fragment = null;
		if ((fragmentName != null) && (fragmentName.length() > 0)) {

			try {
				Class<?> clazz = Class.forName(fragmentName);
				fragment = (Fragment) clazz.newInstance();
			} catch (Exception e) {
				Log.e(e.getMessage());
			}
		}

		return fragment;
	}

	/**
	 * Same handling as onActivityResult, for screens started with startFragmentForResult.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);

		if (resultCode == 123) {
			getActivity().finish();
		} else {
			setEnd();
		}
	}

	/**
	 * Picks between the user record's email and the service's email address, comparing the
	 * record's value by its text so that the literal "null" counts as missing. A record of "null"
	 * with no service address hides the line. A record of "null" or empty shows the service
	 * address. Any other record shows its own email.
	 */
	private void setTextUserEmail() {

		try{
		    	
    		if ((this.userService.getUser().getEmail().toString()).equals("null") && (this.userService.getEmailAddress()) == null){
    	        this.textUserEmail.setVisibility(View.INVISIBLE);		  	    	         
    	        
    	    } else {
	    		if ((this.userService.getUser().getEmail().toString()).equals("null") || (this.userService.getUser().getEmail().toString()).equals("")) {
	    			this.textUserEmail.setText(this.userService.getEmailAddress());
	    	        this.textUserEmail.setVisibility(View.VISIBLE);
	    		} else {
	    			this.textUserEmail.setText(this.userService.getUser().getEmail());
	    	        this.textUserEmail.setVisibility(View.VISIBLE);	    		   
	    		}
    		}

		    // The email line is hidden again when it repeats what the name line shows; any
		    // exception in this method, such as a missing user record, is only printed.
		    if (this.textUserName.getText().equals(this.textUserEmail.getText())){
    	        this.textUserEmail.setVisibility(View.INVISIBLE);
    	    }
    	}  catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Only for a logged-in user: hides the account group and blanks the name, email, billing and
	 * payment details until continueOnReady sets them again.
	 */
	private void resetViews() {
		if(loggedIn){
			getView().findViewById(R.id.settingsGroupLoggedIn).setVisibility(View.INVISIBLE);			
			textUserName.setText("");
			textUserEmail.setText("");
			setStatusUnknown(getView().findViewById(R.id.settingsImageViewStatusBillingAddress));
			textViewBillingAddressSnippet.setText("");
			setStatusUnknown(getView().findViewById(R.id.settingsImageViewStatusPayment));
			((TextView)getView().findViewById(R.id.settingsTextPaymentMethod)).setText("");
		}
	}

}
