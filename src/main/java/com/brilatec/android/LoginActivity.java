/*
 * Shows a login form with user name, password and, when multi-store is enabled, a store spinner,
 * and authenticates through the user service on a background task. onCreate wires the
 * login-failure and email-confirmation dialogs to their listeners, inflates the layout, locks the
 * orientation and then calls initViews, which fills the spinner and sets up the terms, privacy and
 * forgotten-password links. login checks the input with verifyInput, then runs authentication,
 * cache invalidation and optional device activation off the main thread. It routes a failure code
 * to a dialog or, on success, finishes with RESULT_FIRST_USER. The nested listener keeps the
 * spinner position in storeSelectValue.
 */
package com.brilatec.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.beagle.BeagleUtils;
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
import com.brilatec.android.utils.StagingSettings;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.entities.UserNature;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import renderer.service.DRMExceptionHelper;

/**
 * Activity that lets the user log in with user name and password.
 * 
 * @see TxtrActivity
 * 
 */
public class LoginActivity extends TxtrActivity
{
	/**
	 * Intent extra key; a non-empty value under it shows the action bar with that title and an up
	 * button, otherwise the action bar is hidden.
	 */
	public static String					ACTIONBAR_TITLE	= "actionbar_title";
	private Button							buttonLogin;
	/**
	 * Package-private rather than private, so other classes in this package can reach both fields;
	 * login clears both before its task starts.
	 */
	EditText								editPassword;
	EditText								editUsername;

	private TextView						readTaC;
	/**
	 * Filled from the user service only when multi-store is enabled; it stays null when
	 * multi-store is off or the fetch throws IOException, and is passed to the spinner setup as it
	 * is.
	 */
	protected List<UserNature>				userNatures;
	private TextView						forgotPasswordText;
	/**
	 * Written and read on the background thread during login, where it decides whether the device
	 * is activated.
	 */
	private boolean							isVendorIdAccount;
	private EmailConfirmationActionListener	mEmailConfirmationActionListener;
	private EmailConfirmationDialogs		mEmailConfirmationDialogs;
	private LoginFailedDialogController		mLoginFailedDialogController;
	private LoginFailedDialogs				mLoginFailedDialogs;
	private TxtrApplication mApplication;
	private LinearLayout					selectStoreLayout;

	protected Spinner						spinnerStoreSelect;
	/**
	 * Last spinner position, kept by OnSelectStoreListener; initViews reselects it only when it is
	 * non-zero, so position 0 leaves the adapter's own selection.
	 */
	private int								storeSelectValue	= 0;
	/**
	 * Created on the first login task and reused by later attempts in the same activity instance.
	 */
	private BeagleUtils						mBeagleUtils;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getActionBar returns null when the window has no action bar, so the title handling is
		// skipped in that case.
		if (getActionBar() != null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && !TextUtils.isEmpty(bundle.getString(ACTIONBAR_TITLE)))
			{
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setDisplayShowHomeEnabled(true);
				getActionBar().setTitle(bundle.getString(ACTIONBAR_TITLE));
				getActionBar().show();
			}
			else
			{
				getActionBar().hide();
			}
		}
		// get the application instance
		mApplication = (TxtrApplication) this.getApplication();
		// The failure dialogs and their controller reference each other, with the controller
		// registered as the dialogs' action listener.
		mLoginFailedDialogs = new LoginFailedDialogs(LoginActivity.this);
		mLoginFailedDialogs.setServices(userService, localService);
		mLoginFailedDialogController = new LoginFailedDialogController(mLoginFailedDialogs, LoginActivity.this);
		mLoginFailedDialogController.setServices(userService, localService, serverService);
		mLoginFailedDialogs.setDialogActionListener(mLoginFailedDialogController);
		
		// Register our email confirmation dialogs and listener.
		mEmailConfirmationDialogs = new EmailConfirmationDialogs(LoginActivity.this);
		// The listener gets the dialogs to act on and is then registered back as their action
		// listener; login fills its account data before any of these dialogs is shown.
		mEmailConfirmationActionListener = new EmailConfirmationActionListener(LoginActivity.this, mEmailConfirmationDialogs);
		mEmailConfirmationActionListener.setServices(userService);
		mEmailConfirmationDialogs.setDialogActionListener(mEmailConfirmationActionListener);
		setContentView(R.layout.login_layout);
		// lock the orientation while the login dialog is visible
		// otherwise there is a chance, that the activity gets recreated
		// while the dialog is showing
		lockOrientation();
		readTaC = (TextView) findViewById(R.id.settingsReadTac);
		selectStoreLayout = (LinearLayout) findViewById(R.id.storeSelectionCompound);
		spinnerStoreSelect = (Spinner) findViewById(R.id.settingsSpinnerStoreSelect);
		editUsername = (EditText) findViewById(R.id.settingsEditUserName);
		editPassword = (EditText) findViewById(R.id.settingsEditPassword);
		buttonLogin = (Button) findViewById(R.id.settingsButtonLoginLogout);
		forgotPasswordText = (TextView) findViewById(R.id.settingsForgetPassword);

		// Must run after every findViewById above, since initViews uses all of these views.
		initViews();

	}

	/**
	 * Initializes all views.
	 */
	private void initViews()
	{
		// MultiStore
		if (userService.isMultiStoreEnabled())
		{
			// An IOException here leaves userNatures null, and the store layout is still shown.
			try
			{
				userNatures = userService.getUserNatures();
			}
			catch (IOException e)
			{
			}
			selectStoreLayout.setVisibility(View.VISIBLE);
		}
		else
		{

			selectStoreLayout.setVisibility(View.GONE);
		}
		// Runs in both branches, so the spinner gets an adapter even when multi-store is off and
		// userNatures is null; the user service's current nature is passed along.
		CountrySelectionUtils.setAdapterForCountrySelection(LoginActivity.this, localService, userService, spinnerStoreSelect, userNatures,
				userService.getUserNature());
		spinnerStoreSelect.setOnItemSelectedListener(new OnSelectStoreListener());
		// Restores the remembered position; for example, a value of 2 selects the third entry with
		// animation.
		if (storeSelectValue != 0)
		{
			spinnerStoreSelect.setSelection(storeSelectValue, true);
		}

		// Both link actions read the spinner at click time, so the page shown follows the store
		// selected when the link is clicked, not the one selected at setup.
		Runnable tacAction = new Runnable()
		{
			@Override
			public void run()
			{
				analyticsService.reportGeneralEvent("/settings/termsandconditions");
				UserNature userNature = CountrySelectionUtils.getSelectedCountry(spinnerStoreSelect, userService);
				TaCLauncher.displayTac(LoginActivity.this, userNature, userService);
			}
		};

		Runnable privacyAction = new Runnable()
		{
			@Override
			public void run()
			{
				analyticsService.reportGeneralEvent("/settings/termsandconditions");
				UserNature userNature = CountrySelectionUtils.getSelectedCountry(spinnerStoreSelect, userService);
				TaCLauncher.displayPrivacyPolicy(LoginActivity.this, userNature, userService);
			}
		};

		// The helper gets the current text colour of readTaC and one runnable per link, the terms
		// action first and the privacy action second.
		SpannableString tac = ClickableTextHelper.createClickableText(getString(R.string.acceptTacAndPrivacyPolicyLogin),
				readTaC.getCurrentTextColor(), tacAction, privacyAction);
		readTaC.setText(tac);
		// Important! to make the link clicable! this has no style change but
		// the link is listening to the click event.
		readTaC.setMovementMethod(LinkMovementMethod.getInstance());
		// The link text is still built and wired when this flag hides it.
		if (getResources().getBoolean(R.bool.settings_userAccount_hideTaC))
		{
			readTaC.setVisibility(View.GONE);
		}
		buttonLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}

		});
		// Declared final and assigned in exactly one branch below, so the compiler checks that it
		// is set before it is used.
		final View.OnClickListener forgottenPasswordOnClickListener;

		// The cast requires the configured connector to be a TxtrConnector; its endpoint forms the
		// reset-password link.
		TxtrConnector connector = (TxtrConnector) ServerConnector.getConnector(context);
		final String server_endpoint = connector.getServerEndpoint();
		// When the app name contains this marker, the text becomes an HTML anchor handled by
		// LinkMovementMethod and no click listener is set; an endpoint E and app name N give the
		// target E/N/resetpassword.
		if (getString(R.string.app_name).contains("examplebooks"))
		{
			String text = " <a href=\"" + server_endpoint + "/" + getString(R.string.app_name) + "/" + "resetpassword\">"
					+ getString(R.string.settingForgetPassword) + "</a>";
			forgotPasswordText.setVisibility(View.VISIBLE);
			forgotPasswordText.setText(Html.fromHtml(text));
			forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			forgotPasswordText.setVisibility(View.VISIBLE);
			SpannableString content = new SpannableString(getString(R.string.settingForgetPassword));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			forgotPasswordText.setText(content);

			// Otherwise a click opens the external recovery URL in a browser or shows the in-app
			// forgot-password dialog, depending on this resource flag.
			if (getResources().getBoolean(R.bool.settings_userAccount_externalPasswordRecovery))
			{
				forgottenPasswordOnClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						launchExternalPasswordRecovery();
					}
				};
			}
			else
			{
				forgottenPasswordOnClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						mLoginFailedDialogs.showForgotPasswordDialog();
					}
				};
			}
			forgotPasswordText.setOnClickListener(forgottenPasswordOnClickListener);
		}

	}

	/**
	 * This method starts the Login-Action activated by the login-button
	 * {@link #buttonLogin}.
	 */
	public void login()
	{
		// Hides the soft keyboard before any dialog or loading indicator appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
		// A non-null string is the message to show; in that case no task runs and the fields keep
		// their text.
		final String verifyError = verifyInput();

		if (verifyError != null)
		{
			DialogFactory.createSimpleInfoDialog(context, getString(R.string.messageTitleDataMissing), verifyError);
		}
		else
		{
			showLoadingDialog();
			final UserNature selectedUserNature;
			// Only a UserNature item counts as a selection; any other item or a missing spinner
			// leaves it null, and the task then keeps the user service's current nature.
			if (spinnerStoreSelect != null)
			{
				final Object selectCountry = spinnerStoreSelect.getSelectedItem();
				if (selectCountry instanceof UserNature)
				{
					selectedUserNature = (UserNature) selectCountry;
				}
				else
				{
					selectedUserNature = null;
				}
			}
			else
			{
				selectedUserNature = null;
			}

			// The values are captured in finals for the task before the fields are cleared, so the
			// text boxes are empty while the request runs.
			final String userName = editUsername.getText().toString();
			editUsername.setText(null);
			final String password = editPassword.getText().toString();
			editPassword.setText(null);

			// performTaskInBackground runs off the main thread; continueOnPostExecute handles a
			// returned result and onError a thrown exception, and both dismiss the loading dialog
			// shown above.
			TxtrBaseAsyncTask<Void, Void, AuthentificationResult> mLoginTask = new TxtrBaseAsyncTask<Void, Void, AuthentificationResult>()
			{

				@Override
				protected AuthentificationResult performTaskInBackground(Void... params)
						throws UserService.UserServiceException, DRMManager.DRMException, IOException
				{

					Log.d("", "Login: " + userName);
					// Choosing a store whose name differs from the current one flags the
					// application to reload the store before the new nature is set.
					if (selectedUserNature != null)
					{
						if (!userService.getUserNature().getName().equals(selectedUserNature.getName()))
							mApplication.setReloadStore(true);
						userService.setUserNature(selectedUserNature);
					}
					Log.d("", "Login: " + userName);
					AuthentificationResult authentificationResult = userService.authentifyUser(userName, password);
					// A null user name after authentication, together with the FACEBOOK namespace,
					// triggers a Facebook SDK request for the current user, and its name field is
					// saved in Settings; IO or JSON failures are only printed and do not fail the
					// login.
					if (userService.getUserName() == null)
					{
						if (userService.getNameSpace() != null && userService.getNameSpace().equals("FACEBOOK"))
						{
							Facebook mFb = new Facebook(context.getResources().getString(R.string.facebook_app_id));
							try
							{
								String resp = mFb.request(UserServiceUtils.getUserNameWithoutSemiColumm(UserServiceUtils.getCurrentUser(context)),
										new Bundle(), "GET");
								try
								{
									JSONObject json = Util.parseJson(resp);
									String name = json.getString("name");
									Settings.getInstance(context.getApplicationContext()).setFacebookUserName(name);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}

					}

					// Runs after every authentication attempt whatever its result code, so later
					// reads of server data and library documents are fetched again.
					serverService.invalidateCache(true);
					mApplication.setCachedLibraryDocuments(null);

					// sync beagle settings after login
					if (mBeagleUtils == null)
					{
						mBeagleUtils = new BeagleUtils();
					}
					mBeagleUtils.syncBeagleSettings(context, userService);

					isVendorIdAccount = userService.isVendorIdAccount();
					// Device activation happens only for vendor-ID accounts when the app config
					// enables it; an already activated device first has its current DRM ID
					// recorded as deactivated. A DRMException thrown here reaches onError.
					if (isVendorIdAccount && mApplication.getAppConfig().isVendorIdEnabled())
					{
						if (drmService.isDeviceActivated())
						{

							mApplication.setDeactivatedAdobeID(drmService.getAdobeDRMID(), false);

						}

						userService.authentifyDevice(userName, password, drmService);
					}
					// Data usage is switched on only for SUCCESS or
					// SUCCESS_PASSWORD_CHANGE_REQUIRED.
					if ((authentificationResult != null)
							&& ((authentificationResult.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS) || (authentificationResult
									.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED)))
					{
						Settings.getInstance(LoginActivity.this).setActivateDataUsage(true);
					}

					return authentificationResult;
				}

				/*
				 * (non-Javadoc)
				 * @see
				 * com.brilatec.android.base.TxtrBaseAsyncTask#continueOnPostExecute
				 * (java.lang.Object)
				 */
				@Override
				protected void continueOnPostExecute(AuthentificationResult result)
				{
					LoginActivity.this.dismissLoadingDialog();
					// A null result takes the success path, the same as both success codes.
					if (result != null && (result.getResultCode() != AuthentificationResult.AuthResultCode.SUCCESS)
							&& (result.getResultCode() != AuthentificationResult.AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED))
					{
						editPassword.setText("");
						switch (result.getResultCode())
						{
						case LOCKEDOUT:
							// Passes the store chosen at login, which may be null.
							mLoginFailedDialogController.handleAccountLocked(selectedUserNature);
							break;
						
						case EMAIL_VERIFICATION_DEADLINE_EXPIRED:
						{
							// Email address needs to be verified or is missing.
							String pendingEmail = result.getPendingVerificationEmail();
							String email = result.getEmail();
							// Update data for the email confirmation action listener.
							mEmailConfirmationActionListener.setAccountData(result.getAuthenticatedUserID(), password, email,
									pendingEmail);
		
							// The text "null" counts as absent, the same as null or empty; a
							// pending unverified address offers to resend the confirmation to it,
							// along with a feedback address.
							if (pendingEmail != null && pendingEmail.length() > 0 && !pendingEmail.equals("null"))
							{
								// A verification email address has been changed but not verified yet: allow to resend.
								String feedbackEmail = VerificationEmailHelper.getFeedbackEmailAddress(LoginActivity.this, userService);
								mEmailConfirmationDialogs.showResendConfirmationDialog(pendingEmail, feedbackEmail);
							}
							else
							{
								// Analyse if an email address is missing or just unverified.
								String userName = result.getAuthenticatedUserName();
								// With no pending address, a missing email asks for one, and an
								// existing email is reported as not confirmed.
								if (email == null || email.length() == 0 || email.equals("null"))
								{
									// No email address.
									mEmailConfirmationDialogs.showEmailAddressRequiredDialog(false, false, userName, null);
								}
								else
								{
									boolean isEmailUserName = (userName == email);
									// Email address is unverified.
									mEmailConfirmationDialogs.showEmailAddressNotConfirmedDialog(false, isEmailUserName, userName, email, null);
								}
							}
						}
							break;
		
						case PASSWORD_EXPIRED:
							mLoginFailedDialogController.handlePasswordExpired();
							break;
		
						// Any other failure code goes to the generic failure handler.
						default:
							mLoginFailedDialogController.handleAuthenticationFailure();
							break;
		
						}
					}
					else
					{
						// Authentication was successful
						returnSuccessfulLogin();
					}
				}

				/*
				 * (non-Javadoc)
				 * @see com.brilatec.android.base.TxtrBaseAsyncTask#onError()
				 */
				@Override
				protected void onError()
				{
					Log.d("", "ERROR");
					LoginActivity.this.dismissLoadingDialog();
					editPassword.setText("");

					// Picks the message by exception type: DRM errors become a toast,
					// AuthenticationInvalidTxtrException goes to the activity's own onError, and
					// anything else shows its message in a dialog.
					Exception error = getError();
					if (error instanceof DRMManager.DRMException)
					{
						Log.d("", "ERROR drm");
						DRMManager.DRMException drmException = (DRMManager.DRMException) error;
						ToastHelper.showErrorToast(context, DRMExceptionHelper.getMessage(context, drmException));
					}
					else if (error instanceof AuthenticationInvalidTxtrException)
					{
						Log.d("", "ERROR login");
						LoginActivity.this.onError(error);
					}
					else
					{
						Log.d("", "ERROR login uknown");
						DialogFactory.createSimpleInfoDialog(context, getString(R.string.messageTitleLoginFailed), error.getMessage());
					}

				}

			};
			mLoginTask.execute();
		}
	}

	/**
	 * Verifies inputs for completeness. Completeness means that all required
	 * fields are filled with text-Strings.
	 * 
	 * @return the error message to show, if there is an issue with the given
	 *         data, null otherwise.
	 */
	protected String verifyInput()
	{
		// Checks run in order and return the first problem found: blank user name, blank password,
		// then store; whitespace-only input counts as blank. The user name message depends on
		// sign-up with email being on and migration to it being off.
		if (editUsername.getText().toString().trim().equals(""))
		{
			AppConfig appConfig = mApplication.getAppConfig();
			if (appConfig.isSignupWithEmailEnabled() && !appConfig.isMigrateToSignupWithEmailEnabled())
			{
				return getString(R.string.messageDataMissingSignupWithEmail);
			}
			else
			{
				return getString(R.string.messageDataMissing);
			}
		}
		else if (editPassword.getText().toString().trim().equals(""))
		{
			return getString(R.string.messagePasswordEmpty);
		}
		else if (userService.isMultiStoreEnabled())
		{
			UserNature userNature = null;
			// With multi-store on, an item that is not a UserNature or has no name means no store
			// was chosen.
			if (spinnerStoreSelect.getSelectedItem() instanceof UserNature)
			{
				userNature = (UserNature) spinnerStoreSelect.getSelectedItem();
			}
			if (userNature == null || userNature.getName() == null)
			{
				return getString(R.string.errorStoreNotSelected);
			}
		}

		return null;
	}

	/**
	 * Returns back to the previously started activity. This activity will
	 * include {@code RESULT_FIRST_USER}, but will not be able to check for user
	 * credentials.
	 */
	private void returnSuccessfulLogin()
	{
		// The caller gets RESULT_FIRST_USER as the success code, with no data intent attached.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Workaround to lock the orientation while a dialog is visible.
	 */
	@SuppressWarnings("deprecation")
	public void lockOrientation()
	{
		// Maps the configuration and the display rotation to a fixed orientation; for example,
		// portrait with ROTATION_180 gives REVERSE_PORTRAIT, landscape with ROTATION_270 gives
		// REVERSE_LANDSCAPE, and any other configuration falls back to LANDSCAPE.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		int tempOrientation = getResources().getConfiguration().orientation;
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		switch (tempOrientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90))
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270))
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			else
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			break;
		default:
			break;
		}
		// Nothing in this class releases the lock, so it stays in place for this activity.
		setRequestedOrientation(orientation);
	}
	
	/**
	 * @category External Password Recovery
	 */
	private void launchExternalPasswordRecovery()
	{
	    // Opens the recovery URL from the staging settings with an ACTION_VIEW intent.
	    String externalPasswordRecoveryURL = StagingSettings.getExternalPasswordRecoveryUrl(context);
	    launchBrowserByStringURL(externalPasswordRecoveryURL);
	}
	
	private final void launchBrowserByStringURL(String url)
    {
        Uri externalRegistrationUri = Uri.parse(url);
        Intent externalRegistrationIntent = new Intent(Intent.ACTION_VIEW, externalRegistrationUri);
        context.startActivity(externalRegistrationIntent);
    }

	/**
	 * Keeps the chosen position in storeSelectValue for initViews to restore; when the selection
	 * is cleared, the old value stays.
	 */
	public class OnSelectStoreListener implements AdapterView.OnItemSelectedListener
	{

		/*
		 * (non-Javadoc)
		 * @see android.widget.
		 * AdapterView.OnItemSelectedListener#onItemSelected(android
		 * .widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			storeSelectValue = pos;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
		 * (android.widget.AdapterView)
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	}
}
