/*
 * Lets a user sign up for an account. onCreate loads the store list, wires up the form and locks
 * the screen orientation; the submit listener validates the input, and runActivation then creates
 * the account on a background task. The store spinner decides both the password policy shown in
 * the hint and the store the account is created in, and the item-selected listener keeps
 * storeSelectValue and mPasswordPolicy in step with it. After a successful creation a result code
 * is set from whether the store changed and whether the screen was opened during checkout. The
 * activity then shows an email confirmation dialog or finishes.
 */
package com.brilatec.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.ui.PasswordEditView;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.android.utils.CountrySelectionUtils;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.android.utils.ValidationUtils;
import com.brilatec.android.utils.VerificationEmailHelper;
import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.UserNature;

import de.sellero.android.util.view.SelectionChangeDialogSpinner;

import java.io.IOException;
import java.util.List;

public class CreateAccountActivity extends TxtrActivity {

    /**
     * Intent extra key. When the extra holds a non-empty title, onCreate shows the action bar with
     * that title and an up button; otherwise it hides the action bar.
     */
    public static String ACTIONBAR_TITLE = "actionbar_title";

     /**
      * Submit handler. The username is read only when email signup is off, so otherwise validation
      * gets null for it. A store is passed only when multistore is on and the spinner shows a
      * UserNature, so a prompt entry gives null.
      */
     private View.OnClickListener onCreateAccountClickListner = new View.OnClickListener() {
        public void onClick(View view) {

            String userName = null;

            if (!mApplication.getAppConfig().isSignupWithEmailEnabled()) {
                userName = editUsername.getText().toString();
            }

            String email = editEmail.getText().toString();

            UserNature userNature = null;

            if (userService.isMultiStoreEnabled()) {
                if (storeSelect.getSelectedItem() instanceof UserNature) {
                    userNature = (UserNature) storeSelect.getSelectedItem();
                }
            }

            String confirmPassword = editPasswordRetype.getText().toString();

            boolean inputIsValid = ValidationUtils.verifyInput(
                    CreateAccountActivity.this,
                    mPasswordPolicy,
                    email,
                    userName,
                    editPassword,
                    confirmPassword,
                    userService.isMultiStoreEnabled(),
                    userNature
            );

            //hide keyboard
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the validity check, so it also closes when the input
            // is rejected.
            imm.hideSoftInputFromWindow(buttonSubmit.getWindowToken(), 0);

            if (inputIsValid) {
                // When the device is already DRM-activated and vendor IDs are enabled, the current
                // Adobe DRM ID is recorded on the application with false before the new account is
                // created.
                if (drmService.isDeviceActivated() && userService.isVendorIdEnabled()) {
                    mApplication.setDeactivatedAdobeID
                            (drmService.getAdobeDRMID(), false);
                }
                runActivation();
            }
        }
    };
    private TxtrApplication mApplication;
    /**
     * Read from the CREATE_ACCOUNT_DURING_CHECKOUT extra in updateViews. It decides which result
     * code is set when signup switches the store.
     */
    private boolean createdDuringCheckout;
    /**
     * Last spinner position chosen by the user. It is 0 until a selection is made, so
     * setUpStoreSelection reapplies a selection only when this is non-zero.
     */
    private int storeSelectValue;
    private CheckBox mCheckboxNewsletter;
    private PasswordPolicy mPasswordPolicy;
    private TxtrBaseAsyncTask<Void,Void,Void> mCreateAccountTask;
    private List<UserNature> userNatures;

    private SelectionChangeDialogSpinner storeSelect;
    private EditText editUsername;
    private EditText editEmail;
    private TextView passwordHintTextView;
    private PasswordEditView editPassword;
    private EditText editPasswordRetype;
    private TextView readTaC;
    private Button buttonSubmit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(getActionBar()!=null){
            Bundle extras = getIntent().getExtras();


            if (extras != null && !TextUtils.isEmpty(extras.getString(CreateAccountActivity.ACTIONBAR_TITLE))) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setDisplayShowHomeEnabled(true);
                getActionBar().setTitle(extras.getString(CreateAccountActivity.ACTIONBAR_TITLE));
                getActionBar().show();

            } else {
                getActionBar().hide();
            }

        }
        
        // If the store list fails to load, the stack trace is printed and setup continues with
        // userNatures left null. setUpPasswordPolicy then skips its first-entry fallback.
        mApplication = (TxtrApplication) getApplication();
        try {
            userNatures = userService.getUserNatures();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The findViewById lookups below only work once this layout is set.
        setContentView(R.layout.settings_createaccount);

           lockOrientation();
        /* Input Fields */
        storeSelect = (SelectionChangeDialogSpinner) findViewById(R.id.settingsSpinnerStoreSelect);
        
        editUsername = (EditText) findViewById(R.id.settingsUserAccountEditUsername);
        editEmail = (EditText) findViewById(R.id.settingsUserAccountEditEmail);
        passwordHintTextView = (TextView) findViewById(R.id.settingsUserAccountPasswordHintTextView);
        editPassword = (PasswordEditView) findViewById(R.id.settingsUserAccountEditPassword);
        editPasswordRetype = (EditText) findViewById(R.id.settingsUserAccountEditPasswordRetype);
        mCheckboxNewsletter = (CheckBox) findViewById(R.id.checkbox_newsletter);
        
        /* Clickable Text inline */
        readTaC = (TextView) findViewById(R.id.settingsReadTac);

        /* Buttons */
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        analyticsService.reportGeneralEvent("/settings/createaccount");

        // The order matters. updateViews needs storeSelect and editUsername looked up first, and
        // setUpPasswordPolicy reads the spinner after setUpStoreSelection has given it its
        // adapter. Listeners are attached last.
        updateViews();

        setUpStoreSelection();

        setUpPasswordPolicy();

        setUpTacBehaviour();
        
        setUpViewListeners();

    }

    private void updateViews() {
        // With email signup, the username field and its label are hidden. The label is
        // null-checked because the layout may lack it.
        if (mApplication.getAppConfig().isSignupWithEmailEnabled()) {
            editUsername.setVisibility(View.GONE);
            View labelUsername = findViewById(R.id.settingsUserAccountUsername);
            if (labelUsername != null) {
                labelUsername.setVisibility(View.GONE);    
            }
        }

        createdDuringCheckout = this.getIntent().getBooleanExtra("CREATE_ACCOUNT_DURING_CHECKOUT", false);
        // During checkout the selection hint text changes, and the spinner gets an information
        // dialog whose only "Proceed" button just cancels it.
        if (createdDuringCheckout) {
            
            final TextView createAccountSelectionText = (TextView) findViewById(R.id.createAccountSelectionText);
            createAccountSelectionText.setText(R.string.createAccountSelectionHintCheckout);
            
            storeSelect.setDialog(new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.selectionHintCheckoutTitle))
                    .setMessage(getString(R.string.selectionHintCheckout))
                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .create());
        }
        // Prefills the username field with the name the user service already holds, if any.
        if (userService.getUserName() != null) {
            editUsername.setText(userService.getUserName());
        }
    }

    private void setUpStoreSelection() {

        View groupStoreSelection = findViewById(R.id.settingsGroupStoreSelection);


        TextView singleStoreText = (TextView) findViewById(R.id.createAccountDefaultStoreText);

        // In multistore mode the spinner group is shown, filled from userNatures with the current
        // user nature passed in. Otherwise a single line names the current store's country, found
        // in localService.getCountries() by its upper-cased country code.
        if (userService.isMultiStoreEnabled()) {

            CountrySelectionUtils.setAdapterForCountrySelection(this, localService, userService, storeSelect, userNatures, userService.getUserNature());
            if(storeSelectValue != 0){
                storeSelect.setSelection(storeSelectValue, true);
            }
            if (groupStoreSelection != null) {
                groupStoreSelection.setVisibility(View.VISIBLE);
            }
            if (singleStoreText != null) {
                singleStoreText.setVisibility(View.GONE);
            }
        } else {
            if (groupStoreSelection != null) {
                groupStoreSelection.setVisibility(View.GONE);
            }
            if (singleStoreText != null) {
                singleStoreText.setText(
                    getResources().getString(R.string.createAccountDefaultStoreText,
                        localService.getCountries()
                            .get(userService.getUserNature().getCountryCode().toUpperCase()))
                );
                singleStoreText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUpPasswordPolicy() {

        // The policy of the store that the spinner shows. The prompt entry has none, so the first
        // entry's policy applies then, if userNatures was loaded; this requires it to have at
        // least one entry.
        mPasswordPolicy = CountrySelectionUtils.getSelectedCountry(storeSelect, userService).getPasswordPolicy();
        if (mPasswordPolicy == null && userNatures != null) {
            mPasswordPolicy = userNatures.get(0).getPasswordPolicy();
        }
        editPassword.setPasswordPolicy(mPasswordPolicy);

        // The hint is built as the length sentence, then the character-types sentence when more
        // than one class is required (otherwise just "."), then the common text. For example, 2
        // required classes adds the types sentence, while 1 class gives length + "." + common.
        // With no policy the hint keeps its layout text.
        if (mPasswordPolicy != null) {
            passwordHintTextView.setText(
                    getString(R.string.hintPasswordLength, mPasswordPolicy.getMinimumLength()) +
                    ((mPasswordPolicy.getRequiredNumberOfCharacterClasses() > 1) ?
                            getString(R.string.hintPasswordCharacterTypes,
                                    mPasswordPolicy.getRequiredNumberOfCharacterClasses()) : ".") +
                    getString(R.string.hintPasswordCommon)
            );
        }
    }

    private void setUpTacBehaviour() {
        // Both links report the same analytics event and resolve the store from the spinner when
        // clicked, so they follow later store changes.
        Runnable tacAction = new Runnable() {
            @Override
            public void run() {
                analyticsService.reportGeneralEvent("/settings/termsandconditions");
                UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect, userService);
                TaCLauncher.displayTac(CreateAccountActivity.this, userNature, userService);
            }
        };
        
        Runnable privacyAction = new Runnable() {
            @Override
            public void run() {
                analyticsService.reportGeneralEvent("/settings/termsandconditions");
                UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect, userService);
                TaCLauncher.displayPrivacyPolicy(CreateAccountActivity.this, userNature, userService);
            }
        };
        
        SpannableString tac = ClickableTextHelper.createClickableText(getString(R.string.acceptTacAndPrivacyPolicySignUp),
                readTaC.getCurrentTextColor(), tacAction, privacyAction);

        readTaC.setText(tac);
        // LinkMovementMethod is what makes the clickable spans respond to taps.
        readTaC.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void setUpViewListeners() {
        
        // The hint shows only while the password field has focus. INVISIBLE rather than GONE keeps
        // its space, so the form does not shift.
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordHintTextView.setVisibility(View.VISIBLE);
                } else {
                    passwordHintTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

        buttonSubmit.setOnClickListener(onCreateAccountClickListner);
        storeSelect.setOnItemSelectedListener(new StoreSelectionOnItemSelectedListener());
    }
    
    /**
     * Records the chosen position and recomputes the policy, so the hint and the password field
     * follow the chosen store.
     */
    private class StoreSelectionOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
     
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            storeSelectValue = pos;
            setUpPasswordPolicy();
         }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    private void runActivation() {
        // The loading dialog opened here is dismissed on both the success path and the error path.
        showLoadingDialog();

        mCreateAccountTask = new TxtrBaseAsyncTask<Void, Void, Void>() {

            // Captured when the task object is built, before performTaskInBackground calls
            // setUserNature. It therefore holds the store in use before signup.
            final UserNature oldUserNature = userService.getUserNature();
            UserNature userNature = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (storeSelect != null) {
                    Object selectedItem = storeSelect.getSelectedItem();
                    if (selectedItem instanceof UserNature) {
                        userNature = (UserNature) selectedItem;
                    }
                }
            }

            @Override
            protected Void performTaskInBackground(Void... params)
                    throws UserService.UserServiceException, DRMManager.DRMException,
                    IOException {

                // The store is switched only when the spinner showed a UserNature; otherwise the
                // existing store is kept.
                if (userNature != null) {
                    userService.setUserNature(userNature);
                }

                // With email signup, the email is passed as both the username and the email.
                if (mApplication.getAppConfig().isSignupWithEmailEnabled()) {
                    userService.createAccount(
                            editEmail.getText().toString(),
                            editEmail.getText().toString(),
                            editPassword.getPassword().toString(),
                            editPasswordRetype.getText().toString(),
                            mCheckboxNewsletter.isChecked(),
                            drmService);

                } else {
                    userService.createAccount(
                            editUsername.getText().toString(),
                            editEmail.getText().toString(),
                            editPassword.getPassword().toString(),
                            editPasswordRetype.getText().toString(),
                            mCheckboxNewsletter.isChecked(),
                            drmService);
                }

                // one day
                Settings.getInstance(CreateAccountActivity.this)
                        .updateEmailConfirmationNextShown(86400000L);

                // The cache is invalidated and then refilled, so later reads reflect the newly
                // created account.
                userService.invalidateCache(false);
                userService.fillCache();

                BeagleUtils beagleUtils = new BeagleUtils();
                beagleUtils.syncBeagleSettings(context, userService);


                // A store change means both natures are non-null and their names differ. In that
                // case a store reload is flagged, and store activities other than the landing page
                // are finished. The result is 784234 (with a toast) during checkout and 1
                // otherwise; with no change it is also 1.
                if (oldUserNature != null && userNature != null
                            && !oldUserNature.getName().equals(userNature.getName())) {
                    mApplication.setReloadStore(true);
                    mApplication.finishAllStoreActivitiesButLandingPage();
                    
                    
                    if (createdDuringCheckout) {
                        ToastHelper.showErrorToast(context, R.string.messageSwitchedStore);
                        setResult(784234);
                    } else {
                        setResult(1);
                    }
                    
                } else {
                    setResult(1);
                }
                return null;
            }

            @Override
            protected void continueOnPostExecute(Void result) {
                // Without the confirmation dialog the activity finishes at once; with it,
                // finishing waits for the dialog's OK button.
                dismissLoadingDialog();
                if (shallDialogBeShown()) {
                    showEmailConfirmationDialog();
                } else {
                    finish();
                }
            }

            @Override
            protected void onError() {
                dismissLoadingDialog();

                // Both password fields are cleared on any failure. A DRMException is shown as an
                // activation-error toast, and any other error as an info dialog with the exception
                // message.
                editPassword.setPassword("");
                editPasswordRetype.setText("");
                Exception error = getError();
                if (error instanceof DRMManager.DRMException) {
                    ToastHelper.showErrorToast(context, context.getString(R.string.activationErrorDuringAccountCreation));
                    
                } else {
                    DialogFactory
                            .createSimpleInfoDialog(context, getString(R.string.genericError),
                                    error.getMessage());
                }
            }
        };
        mCreateAccountTask.execute();
    }

    private void showEmailConfirmationDialog() {

        final DialogInterface.OnClickListener okAction =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                };

        VerificationEmailHelper.getFeedbackEmailAddress(context, userService);

        // The HTML string resource is filled with the entered email and the feedback address, so
        // the message can carry a link.
        CharSequence dialogMessage =
                Html.fromHtml(getString(R.string.create_account_mail_confirmation_message,
                        editEmail.getText(),
                        VerificationEmailHelper.getFeedbackEmailAddress(context, userService)));


        final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);
        dialog.setTitle(getString(R.string.create_account_mail_confirmation_title));
        dialog.setMessageWithLink(dialogMessage);
        // The dialog cannot be cancelled and its only button calls finish, so OK is the only way
        // out.
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.create_account_mail_confirmation_okbutton, okAction);
        dialog.show(getSupportFragmentManager(), "CreateAccountConfirmationMailSent");
    }


    /**
     * Pins the current orientation by combining the configuration orientation with the display
     * rotation. For example, portrait at ROTATION_180 gives REVERSE_PORTRAIT, and landscape at
     * ROTATION_270 gives REVERSE_LANDSCAPE. Any other configuration value leaves 0, which
     * setRequestedOrientation takes as SCREEN_ORIENTATION_LANDSCAPE.
     */
    public void lockOrientation(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int tempOrientation = getResources().getConfiguration().orientation;
        int orientation = 0;
        switch(tempOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_270)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }

        setRequestedOrientation(orientation);
    }

}
