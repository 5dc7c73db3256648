/*
 * Signs a user up through Facebook and has them pick a store before their account is created.
 * onCreate either reuses a Facebook token saved in Settings or opens the Facebook login dialog.
 * Both paths end in getUserInfo, which fetches the user's name and id and only then shows the
 * greeting and store picker. fetchData loads the store list and continueOnReady fills the spinner
 * from it, so fetchData must run first. The submit button runs
 * autentificationActivationAndForward, which authenticates in the background, saves the Facebook
 * credentials, and then finishes with RESULT_FIRST_USER or shows an email dialog; failures reach
 * forwardToPreviousActivity, which finishes with RESULT_CANCELED.
 */
package com.brilatec.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.EmailConfirmationActionListener;
import com.brilatec.android.util.ui.EmailConfirmationDialogs;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.android.utils.CountrySelectionUtils;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.view.SelectionChangeDialogSpinner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCreateAccountSelectStoreActivity extends TxtrActivity {

  private static final String TAG = SettingsCreateAccountSelectStoreActivity.class.getName();
  public static final String USER_ID = "facebook.user.id";
  /**
   * Last spinner position reported by MyOnItemSelectedListener; continueOnReady re-applies it
   * after rebuilding the adapter, but only when it is nonzero, so position 0 is left to the
   * adapter's default.
   */
  private int storeSelectValue = 0;
  /**
   * Filled only when multi-store is enabled and stays null otherwise; continueOnReady hands it to
   * the country adapter.
   */
  private List<UserNature> userNatures;
  private Button buttonSubmit;
  /**
   * Hidden in onCreate and made visible only after getUserInfo has parsed the Facebook name and
   * id.
   */
  protected View storeSelection;
  private SelectionChangeDialogSpinner storeSelect;
  private TextView greeting;
  private TextView readTaC;
  /**
   * The four Facebook fields are written by the login and user-info callbacks and read by the
   * authentication task, which saves them to Settings and passes the id and token on.
   */
  private String fbUserName;
  private String fbUserId;
  private String fbToken;
  private Facebook mFb;
  private AsyncFacebookRunner asyncRunner;
  private Activity context;
  /**
   * Permissions requested when no valid stored session exists.
   */
  private String[] mPermissions = {"user_about_me", "email", "user_birthday"};
  /**
   * Zero means no stored expiry, and onCreate then leaves the Facebook object's expiry untouched.
   */
  private long fbExpires;
  private View storeSelectionLayout;
  private TextView singleStoreText;
  private TxtrApplication application;
  /**
   * Set when the terms or privacy policy is shown; onKeyDown clears it on the next key, so Back
   * closes that view without logging out of Facebook.
   */
  private boolean isFragmentDisplayed = false;
  private EmailConfirmationDialogs mEmailConfirmationDialogs;
  private EmailConfirmationActionListener mEmailConfirmationActionListener;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    application = (TxtrApplication) getApplication();

    ActionBar ab = getActionBar();
    if (ab != null) {
      ab.hide();
    }

    setContentView(R.layout.settings_createaccountselectstore);
    context = this;

    // The dialogs and the action listener refer to each other: the dialogs are built first, then
    // the listener around them, then the listener is attached back to the dialogs.
    mEmailConfirmationDialogs = new EmailConfirmationDialogs(this);
    mEmailConfirmationActionListener = new EmailConfirmationActionListener(this, mEmailConfirmationDialogs);
    mEmailConfirmationDialogs.setDialogActionListener(mEmailConfirmationActionListener);

    boolean skipFacebookLogin = false;

    Intent i = getIntent();
    // When the extra "skipFacebookLogin" is true, no Facebook object is built and no login or user
    // lookup starts from here.
    if (i != null) {
      skipFacebookLogin = i.getBooleanExtra("skipFacebookLogin", false);
    }

    if (skipFacebookLogin == false) {
      mFb = new Facebook(context.getResources().getString(R.string.facebook_app_id));
      asyncRunner = new AsyncFacebookRunner(mFb);
      // Restores a token and expiry saved by an earlier successful authentication, so a returning
      // user may skip the login dialog.
      fbToken = Settings.getInstance(context.getApplicationContext()).getFacebookAccessToken();
      fbExpires = Settings.getInstance(context.getApplicationContext()).getFacebookAccessExpires();

      if (fbToken != null) {
        mFb.setAccessToken(fbToken);
      }
      if (fbExpires != 0) {
        mFb.setAccessExpires(fbExpires);
      }

      // A valid restored session goes straight to the user lookup; otherwise LoginDialogListener
      // receives the login outcome.
      if (mFb.isSessionValid()) {
        getUserInfo();
      } else {
        mFb.authorize(context, mPermissions, -1, new LoginDialogListener());
      }
    }

    storeSelection = findViewById(R.id.appentry);
    // Kept hidden so the user cannot submit before the Facebook id and token are known.
    storeSelection.setVisibility(View.GONE);

    storeSelectionLayout = findViewById(R.id.settingsStoreSelectionLayout);
    storeSelect = (SelectionChangeDialogSpinner) findViewById(R.id.settingsSpinnerStoreSelect);
    greeting = (TextView) findViewById(R.id.settingsStoreSelectionGreeting);
    readTaC = (TextView) findViewById(R.id.settingsReadTac);

    // Reads the country selected in the spinner at tap time, so the terms shown match the store
    // currently picked, not the one picked at startup.
    Runnable tacAction = new Runnable() {

      @Override
      public void run() {
        analyticsService.reportGeneralEvent("/settings/termsandconditions");

        final UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect,
                      userService);
        TaCLauncher.displayTac(SettingsCreateAccountSelectStoreActivity.this, userNature,
                      userService);
        SettingsCreateAccountSelectStoreActivity.this.isFragmentDisplayed = true;
      }
    };

    // Reports the same analytics path as the terms action and picks the policy from the selected
    // country in the same way.
    Runnable privacyAction = new Runnable() {

      @Override
      public void run() {
        analyticsService.reportGeneralEvent("/settings/termsandconditions");

        final UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect, userService);

        TaCLauncher.displayPrivacyPolicy(SettingsCreateAccountSelectStoreActivity.this, userNature, userService);
        SettingsCreateAccountSelectStoreActivity.this.isFragmentDisplayed = true;
      }
    };
    // Clickable spans in the string resource run these two actions; the view's current text color
    // is reused for them.
    SpannableString tac = ClickableTextHelper.createClickableText(getString(R.string.acceptTacAndPrivacyPolicySignUp),
            readTaC.getCurrentTextColor(), tacAction, privacyAction);
    readTaC.setText(tac);
    // Without LinkMovementMethod the clickable spans would not receive taps.
    readTaC.setMovementMethod(LinkMovementMethod.getInstance());

    buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
    buttonSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The keyboard is hidden before the loading dialog of the authentication task appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(buttonSubmit.getWindowToken(), 0);

        autentificationActivationAndForward();
      }
    });

    storeSelect.setOnItemSelectedListener(new MyOnItemSelectedListener());
  }

  public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
      // Only the position is kept here; the submit path reads the selected item from the spinner
      // itself.
      storeSelectValue = pos;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onFragmentResult(final int requestCode, final int resultCode, final Intent intent) {

    // The email confirmation listener gets the first chance at a fragment result; the superclass
    // sees it only when the listener returns false.
    if (!mEmailConfirmationActionListener.onFragmentResult(requestCode, resultCode, intent)) {
      super.onFragmentResult(requestCode, resultCode, intent);
    }

  }

  public void onServiceDisconnected(final ComponentName name) {
    Log.w(context, "User Service disconnected");
  }

  @Override
  public void fetchData() throws Exception {
    super.fetchData();

    // In single-store mode no list is loaded and the user's current store is used.
    if (userService.isMultiStoreEnabled()) {
      userNatures = userService.getUserNatures();
    }
    // Hands the user service to the email listener so dialog actions started after authentication
    // can reach it.
    mEmailConfirmationActionListener.setServices(userService);
  }

  @Override
  public void continueOnReady() {
    super.continueOnReady();
    analyticsService.reportGeneralEvent("/settings/createaccountselectstore");
    // Looked up here rather than in onCreate; applyMargins relies on this field being set.
    singleStoreText = (TextView) findViewById(R.id.createAccountDefaultStoreText);

    if (userService.isMultiStoreEnabled()) {
      // Builds the spinner from the loaded stores, with the user's current store passed in as
      // well.
      CountrySelectionUtils.setAdapterForCountrySelection(this, localService, userService, storeSelect,
              userNatures, userService.getUserNature(),
              R.layout.coutry_spinner_item);
      if (storeSelectValue != 0) {
        storeSelect.setSelection(storeSelectValue, true);
      }
      if (storeSelectionLayout != null) {
        storeSelectionLayout.setVisibility(View.VISIBLE);
      }
      if (singleStoreText != null) {
        singleStoreText.setVisibility(View.GONE);
      }
    } else {
      // Single-store mode shows a sentence naming the store country instead of the picker; the
      // country code is upper-cased before the lookup, so "de" is looked up as "DE".
      storeSelectionLayout.setVisibility(View.GONE);
      if (singleStoreText != null)  {
        singleStoreText
            .setText(getResources().getString(R.string.createAccountDefaultStoreText,
                localService.getCountries().get(userService.getUserNature().getCountryCode().toUpperCase())));
        singleStoreText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Receives the outcome of the Facebook login dialog started in onCreate.
   */
  private final class LoginDialogListener implements Facebook.DialogListener {

    @Override
    public void onComplete(final Bundle values) {
      // The token and expiry are read back from the Facebook object, because the values bundle is
      // not used.
      fbToken = mFb.getAccessToken();
      fbExpires = mFb.getAccessExpires();
      getUserInfo();
    }

    /**
     * Any login error shows a generic error toast and returns to the caller as cancelled.
     */
    @Override
    public void onFacebookError(final FacebookError error) {
      ToastHelper.showErrorToast(context, context.getResources().getString(R.string.signup_external_error));
      forwardToPreviousActivity();
    }

    @Override
    public void onError(final DialogError error) {
      ToastHelper.showErrorToast(context, context.getResources().getString(R.string.signup_external_error));
      forwardToPreviousActivity();
    }

    @Override
    public void onCancel() {
      // A user cancel returns as cancelled without a toast.
      forwardToPreviousActivity();
    }

  }

  private void getUserInfo() {

    // Each callback of the request below dismisses this dialog through
    // dismissLoadingDialogOnUIThread.
    showLoadingDialog();

    // Requests the "me" object; the listener callbacks may run off the UI thread, which is why all
    // view work below goes through runOnUiThread.
    asyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {

      @Override
      public void onComplete(final String response, final Object state) {
        JSONObject json;
        try {
          // A missing "name" or "id" throws JSONException and leads to the cancel path below.
          json = Util.parseJson(response);
          fbUserName = json.getString("name");
          fbUserId = json.getString("id");

          // The greeting and store picker are updated on the UI thread and only after both values
          // were read.
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              greeting.setText(getResources().getString(R.string.preferenceSelectStoreGreeting) + " " + fbUserName
                  + "!");
              greeting.setVisibility(View.VISIBLE);
              storeSelection.setVisibility(View.VISIBLE);
            }

          });

        } catch (JSONException e) {
          // A bad response or a Facebook error in it ends the screen as cancelled.
          Log.w("Facebook", "JSON Error in response");
          ToastHelper.showErrorToast(context, getResources().getString(R.string.signup_external_error));
          forwardToPreviousActivity();
        } catch (FacebookError e) {
          Log.w("Facebook", "Facebook Error: " + e.getMessage());
          ToastHelper.showErrorToast(context, getResources().getString(R.string.signup_external_error));
          forwardToPreviousActivity();
        }

        // Runs after both the success and the error branch, so the loading dialog is closed either
        // way.
        dismissLoadingDialogOnUIThread();
      }

      // Transport errors only log and close the dialog; the store picker stays hidden and the
      // screen stays open.
      @Override
      public void onMalformedURLException(final MalformedURLException arg0, final Object arg1) {
        dismissLoadingDialogOnUIThread();
        Log.e("Facebook", "Facebook Error: " + arg0.getMessage());
      }

      @Override
      public void onIOException(final IOException arg0, final Object arg1) {
        dismissLoadingDialogOnUIThread();
        Log.e("Facebook", "Facebook Error: " + arg0.getMessage());
      }

      @Override
      public void onFileNotFoundException(final FileNotFoundException arg0, final Object arg1) {
        dismissLoadingDialogOnUIThread();
        Log.e("Facebook", "Facebook Error: " + arg0.getMessage());
      }

      @Override
      public void onFacebookError(final FacebookError arg0, final Object arg1) {
        dismissLoadingDialogOnUIThread();
        Log.e("Facebook", "Facebook Error: " + arg0.getMessage());
      }

      // Shared by every callback so the dialog is always dismissed on the UI thread.
      private void dismissLoadingDialogOnUIThread() {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            dismissLoadingDialog();
          }
        });
      }
    });

  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {

    // The first key after showing the terms or privacy view only clears the flag and passes the
    // key on.
    if (isFragmentDisplayed) {
      isFragmentDisplayed = false;
      return super.onKeyDown(keyCode, event);
    }

    // Back logs out of Facebook and clears the saved credentials; the superclass then handles the
    // key as usual.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      logoutFacebook();
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * RESULT_FIRST_USER with an empty Intent tells the caller that sign-up finished.
   */
  protected void forwardToNextActivity() {

    final Intent data = new Intent();

    context.setResult(RESULT_FIRST_USER, data);
    context.finish();
  }

  /**
   * Sets RESULT_CANCELED, logs out of Facebook in the background and finishes at once, without
   * waiting for the logout task.
   */
  public void forwardToPreviousActivity() {
    final Intent data = new Intent();

    setResult(RESULT_CANCELED, data);

    new TxtrBaseAsyncTask<Void, Void, Void>() {

      @Override
      protected void onPreExecute() {
        showLoadingDialog();
      }

      @Override
      protected Void performTaskInBackground(final Void... params) throws IOException {
        mFb.logout(context);
        return null;
      }

      @Override
      protected void continueOnPostExecute(final Void result) {
        dismissLoadingDialog();
      }

      @Override
      protected void onError() {
        dismissLoadingDialog();
        Log.e(context, getError().getMessage(), getError());
      }
    }.execute();

    context.finish();
  }



  /**
   * Picks the store name, then authenticates the Facebook user for that store in a background task
   * and routes the result.
   */
  public void autentificationActivationAndForward() {

    String userNatureName;

    // With no usable selection, multi-store mode stops with a toast, while single-store mode falls
    // back to the user's current store name.
    UserNature userNature = (UserNature) storeSelect.getSelectedItem();

    if (userNature == null || userNature.getName() == null) {
       if (userService.isMultiStoreEnabled()) {
        Toast.makeText(context, R.string.errorStoreNotSelected, Toast.LENGTH_LONG).show();
        return;
       } else {
         userNatureName = userService.getUserNature().getName();
       }
    } else {
      userNatureName = userNature.getName();
      // The chosen store is saved to the user service before authentication starts.
      userService.setUserNature(userNature);
    }

    // Final copy so the anonymous task can read the chosen name.
    final String s = userNatureName;

    new TxtrBaseAsyncTask<Void, Void, AuthentificationResult>() {

      @Override
      protected void onPreExecute() {
        showLoadingDialog();
      }

      @Override
      protected AuthentificationResult performTaskInBackground(final Void... params) throws DRMManager.DRMException,
          UserService.UserServiceException, IOException {

        // The Facebook credentials and name are saved to Settings only if this call returns; an
        // exception skips them and goes to onError.
        AuthentificationResult authentificationResult = userService.authentifyExternalUser(s,
            "FACEBOOK", fbUserId, fbToken, true);
        Settings.getInstance(context.getApplicationContext()).setFacebookAccessToken(fbToken);
        Settings.getInstance(context.getApplicationContext()).setFacebookAccessExpires(fbExpires);
        Settings.getInstance(context.getApplicationContext()).setFacebookUserName(fbUserName);
        Settings.getInstance(context.getApplicationContext()).setFacebookUserID(fbUserId);

        // Server cache and cached library documents are cleared so the new account's data is
        // loaded fresh.
        serverService.invalidateCache(true);
        application.setCachedLibraryDocuments(null);

        BeagleUtils beagleUtils = new BeagleUtils();
        beagleUtils.syncBeagleSettings(context, userService);

        // For vendor-id accounts with that feature enabled, an already activated device first has
        // its current Adobe id recorded as deactivated, then the device is authenticated with the
        // Facebook id and token.
        if (userService.isVendorIdAccount() && application.getAppConfig().isVendorIdEnabled()) {
          if (drmService.isDeviceActivated()) {
            application.setDeactivatedAdobeID(drmService.getAdobeDRMID(), false);
          }

          userService.authentifyDevice(fbUserId, fbToken, drmService);
        }

        return authentificationResult;
      }

      @Override
      protected void continueOnPostExecute(final AuthentificationResult result) {
        dismissLoadingDialog();

        // An expired email-verification deadline leads to an email dialog instead of finishing the
        // screen.
        if (result != null && result.getResultCode().equals(AuthentificationResult.AuthResultCode.EMAIL_VERIFICATION_DEADLINE_EXPIRED)) {

          String pendingEmail = result.getPendingVerificationEmail();
          String email = result.getEmail();

          // The listener gets the Facebook identity and account data so its dialog actions can act
          // on this account.
          mEmailConfirmationActionListener.setExternalAccountData("FACEBOOK",
              fbUserId, fbToken);
          mEmailConfirmationActionListener.setAccountData(result.getAuthenticatedUserID(), "", email, pendingEmail);

          // The literal string "null" counts as no address, the same as null or empty.
          if (pendingEmail != null && pendingEmail.length() > 0 && !pendingEmail.equals("null")) {
            final String feedbackEmail = VerificationEmailHelper.getFeedbackEmailAddress(SettingsCreateAccountSelectStoreActivity.this,
                  userService);
            // A pending address gets a resend dialog that also shows the feedback address.
            mEmailConfirmationDialogs.showResendConfirmationDialog(pendingEmail, feedbackEmail);
          } else if (email != null && email.length() > 0 && !email.equals("null")) {
            Log.e(this, "Error: if an email address is set in a facebook account, we should not get EMAIL_VERIFICATION_DEADLINE_EXPIRED. Seems to be a reaktor issue");
          } else {
            // With neither a pending nor a confirmed address, the user is asked to enter one.
            mEmailConfirmationDialogs.showEmailAddressRequiredDialog(false, true, "", null);
          }
        } else {
          userService.setUserNature(userService.getUserNature());

          // A null result also forwards; otherwise shallDialogBeShown decides between the
          // confirmation dialog and finishing right away.
          if (result != null && shallDialogBeShown()) {
            showEmailConfirmationDialog(result.getEmail());
          } else {
            forwardToNextActivity();
          }
        }
      }

      @Override
      protected void onError() {
        dismissLoadingDialog();
        Exception error = getError();
        // Errors are routed by type; a UserServiceException whose message equals the
        // PASSWORD_EXPIRED code name opens the first-time screen with "password.expired" set to
        // true.
        if (error instanceof AuthenticationInvalidTxtrException) {
          SettingsCreateAccountSelectStoreActivity.this.onError(error);
        } else if (error instanceof UserService.UserServiceException
            && error.getMessage().equals(AuthentificationResult.AuthResultCode.PASSWORD_EXPIRED.toString())) {
          Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_FIRST_TIME");
          intent.putExtra("password.expired", true);
          intent.setPackage(getPackageName());
          startActivity(intent);
        } else if (error instanceof UserService.UserServiceException) {
          // Other user-service errors get a generic toast, and any other exception shows its own
          // message.
          ToastHelper.showErrorToast(context, getResources().getString(R.string.signup_external_error));
        } else {
          ToastHelper.showErrorToast(context, error.getMessage());
        }
      }
    }.execute();

  }

  /**
   * Clears all four saved Facebook values; any exception is swallowed so Back handling in
   * onKeyDown continues.
   */
  void logoutFacebook() {
    try {
      mFb.logout(context);
      Settings.getInstance(context.getApplicationContext()).setFacebookAccessToken(null);
      Settings.getInstance(context.getApplicationContext()).setFacebookAccessExpires(0);
      Settings.getInstance(context.getApplicationContext()).setFacebookUserName(null);
      Settings.getInstance(context.getApplicationContext()).setFacebookUserID(null);
    } catch (MalformedURLException e) {
    } catch (Exception e) {
    }
  }

  /**
   * The dialog cannot be cancelled, so the OK button is the only way on, and it finishes the
   * screen as successful.
   */
  private void showEmailConfirmationDialog(final String mailAddress) {
    final DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        forwardToNextActivity();
      }
    };

    VerificationEmailHelper.getFeedbackEmailAddress(context, userService);

    // The message is HTML built from the user's address and the feedback address, shown through
    // setMessageWithLink.
    CharSequence dialogMessage = Html.fromHtml(getString(R.string.create_account_mail_confirmation_message,
            mailAddress,
            VerificationEmailHelper.getFeedbackEmailAddress(context, userService)));

    TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);
    dialog.setTitle(getString(R.string.create_account_mail_confirmation_title));
    dialog.setMessageWithLink(dialogMessage);
    dialog.setCancelable(false);
    dialog.setPositiveButton(R.string.create_account_mail_confirmation_okbutton, okAction);
    dialog.show(getSupportFragmentManager(), "CreateAccountConfirmationMailSent");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Margins come from dimension resources, so they are read again for the new configuration.
    applyMargins();
  }

  /**
   * Reapplies side margins to the store picker, the terms text, the logo block, the selection
   * heading and the single-store text, each from its own dimension resource.
   */
  private void applyMargins() {
    int textSideMargin = getResources().getDimensionPixelSize(R.dimen.facebook_login_text_side_margin);
    LinearLayout.LayoutParams lp;
    lp = (LinearLayout.LayoutParams) storeSelectionLayout.getLayoutParams();
    lp.setMargins(textSideMargin, 0, textSideMargin, 0);
    storeSelectionLayout.setLayoutParams(lp);
    readTaC.setPadding(textSideMargin, 0, textSideMargin, 0);

    int logoTopMargin = getResources().getDimensionPixelSize(R.dimen.facebook_login_logo_margin_top);
    int logoBottomMargin = getResources().getDimensionPixelSize(R.dimen.facebook_login_logo_margin_bottom);
    LinearLayout logoLayout = (LinearLayout) findViewById(R.id.firstTimeLogoQuote);
    lp = (LinearLayout.LayoutParams) logoLayout.getLayoutParams();
    lp.setMargins(0, logoTopMargin, 0, logoBottomMargin);
    logoLayout.setLayoutParams(lp);

    TextView createAccountSelectionText = (TextView) findViewById(R.id.createAccountSelectionText);
    lp = (LinearLayout.LayoutParams) createAccountSelectionText.getLayoutParams();
    int margin = getResources().getDimensionPixelSize(R.dimen.facebook_login_text_margin_bottom);
    lp.setMargins(0, 0, 0, margin);

    int singleTextSideMargin = getResources().getDimensionPixelSize(R.dimen.facebook_login_store_text_side_margin);
    // Uses the field set in continueOnReady.
    lp = (LinearLayout.LayoutParams) singleStoreText.getLayoutParams();
    lp.setMargins(singleTextSideMargin,
        getResources().getDimensionPixelSize(R.dimen.facebook_login_store_text_margin_top),
        singleTextSideMargin,
        getResources().getDimensionPixelSize(R.dimen.facebook_login_store_text_margin_bottom));
    singleStoreText.setLayoutParams(lp);
  }
}
