/*
 * Runs the sign-up form for a new account, shown either as a dialog or embedded in an activity.
 * onActivityCreated finds and wires the views. fetchData relies on those views, because it hands
 * the password policy of the first loaded user nature to the password field. continueOnReady then
 * fills the store selector and the password hint. On submit the inputs are checked by
 * ValidationUtils, and only when they pass does runActivation start a background task that may
 * switch the user nature, creates the account, refreshes the user cache and sets a result code,
 * then either shows an email confirmation dialog or finishes.
 */
package com.brilatec.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.view.SelectionChangeDialogSpinner;

import java.io.IOException;
import java.util.List;

public class SettingsCreateAccountDialogFragment extends TxtrBaseDialogFragment {
    /** The task that actually performs the account creation */
    private TxtrBaseAsyncTask<Void, Void, Void> mCreateAccountTask;
    private EditText editUsername;
    private EditText editEmail;
    private PasswordEditView editPassword;
    private EditText editPasswordRetype;
    private CheckBox mCheckboxNewsletter;
    private TextView readTaC;
    private TextView passwordHintTextView;
    private Button buttonSubmit;
    protected TxtrActivity context;
    private TxtrApplication application;
    private SelectionChangeDialogSpinner storeSelect;
    /**
     * Last position picked in the store spinner, kept by StoreSelectionOnItemSelectedListener so
     * continueOnReady can reapply it after setting the adapter; 0 is treated as nothing to
     * restore.
     */
    private int storeSelectValue;
    /**
     * Filled by fetchData; the first entry supplies the password policy, and the whole list feeds
     * the store spinner in multi-store mode.
     */
    private List<UserNature> userNatures;
    private PasswordPolicy mPasswordPolicy;
    /**
     * Read from the intent extra CREATE_ACCOUNT_DURING_CHECKOUT; it changes the selection hint and
     * decides the result code when the store switches.
     */
    private boolean createdDuringCheckout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set only when shown as a dialog; when embedded, onActivityCreated shows the
        // subtitle view instead.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.formTitleCreateAccount);
        }
        // Fixes the activity to its current orientation before the layout is inflated; see
        // lockOrientation for the mapping.
        lockOrientation();
        return inflater.inflate(R.layout.settings_createaccount, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize application object
        this.application = (TxtrApplication) getActivity().getApplication();

        // save activity context
        this.context = (TxtrActivity) getActivity();

        // initialize title view
        if (getDialog() == null) {
            final TextView subTitleView = (TextView) getView().findViewById(R.id.subtitleView);
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(getString(R.string.formTitleCreateAccount));
        }

        storeSelect = (SelectionChangeDialogSpinner) getView().findViewById(R.id.settingsSpinnerStoreSelect);
        editUsername = (EditText) getView().findViewById(R.id.settingsUserAccountEditUsername);
        editEmail = (EditText) getView().findViewById(R.id.settingsUserAccountEditEmail);
        passwordHintTextView = (TextView) getView().findViewById(R.id.settingsUserAccountPasswordHintTextView);
        editPassword = (PasswordEditView) getView().findViewById(R.id.settingsUserAccountEditPassword);
        // The password hint is visible only while the password field has focus; INVISIBLE rather
        // than GONE keeps its space in the layout.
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
        editPasswordRetype = (EditText) getView().findViewById(R.id.settingsUserAccountEditPasswordRetype);
        // In email sign-up mode the username field is hidden and given fixed text; the submit
        // handler then passes a null username and the task sends the email as username, so this
        // field is not read in that mode.
        if (application.getAppConfig().isSignupWithEmailEnabled()) {
            editUsername.setText("dummy");
            editUsername.setVisibility(View.GONE);
            View labelUsername = getView().findViewById(R.id.settingsUserAccountUsername);
            if (labelUsername != null) {
                labelUsername.setVisibility(View.GONE);
            }
        }
        mCheckboxNewsletter = (CheckBox) getView().findViewById(R.id.checkbox_newsletter);

        readTaC = (TextView) getView().findViewById(R.id.settingsReadTac);
        // Both link actions log the same analytics path and resolve the currently selected country
        // before opening the terms or the privacy policy for it.
        Runnable tacAction = new Runnable() {
            @Override
            public void run() {
                analyticsService.reportGeneralEvent("/settings/termsandconditions");
                UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect, userService);
                TaCLauncher.displayTac(SettingsCreateAccountDialogFragment.this, userNature, userService);
            }
        };
        Runnable privacyAction = new Runnable() {
            @Override
            public void run() {
                analyticsService.reportGeneralEvent("/settings/termsandconditions");
                UserNature userNature = CountrySelectionUtils.getSelectedCountry(storeSelect, userService);
                TaCLauncher.displayPrivacyPolicy(SettingsCreateAccountDialogFragment.this, userNature, userService);
            }
        };
        // tacAction and privacyAction are passed in that order, and LinkMovementMethod is needed
        // for the clickable spans to react to taps.
        SpannableString tac = ClickableTextHelper.createClickableText(getString(R.string.acceptTacAndPrivacyPolicySignUp), //
                readTaC.getCurrentTextColor(), tacAction, privacyAction);
        readTaC.setText(tac);
        readTaC.setMovementMethod(LinkMovementMethod.getInstance());
        buttonSubmit = (Button) getView().findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userName stays null in email sign-up mode and is handed to ValidationUtils as
                // null.
                String userName = null;
                if (!application.getAppConfig().isSignupWithEmailEnabled()) {
                    userName = editUsername.getText().toString();
                }
                String email = editEmail.getText().toString();

                UserNature userNature = null;
                // A store is passed to validation only in multi-store mode and only when the
                // spinner currently holds a UserNature; otherwise null.
                if (userService.isMultiStoreEnabled() && storeSelect.getSelectedItem() instanceof UserNature) {
                    userNature = (UserNature) storeSelect.getSelectedItem();
                }
                String confirmPassword = editPasswordRetype.getText().toString();
                boolean inputIsValid = ValidationUtils.verifyInput(context, mPasswordPolicy, email, //
                        userName, editPassword, confirmPassword, userService.isMultiStoreEnabled(), userNature);

                // dismiss the virtual keyboard
                InputMethodManager imm = //
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden whether or not validation passed.
                imm.hideSoftInputFromWindow(buttonSubmit.getWindowToken(), 0);

                if (inputIsValid) {
                    // On an activated device with vendor IDs enabled, the current Adobe DRM ID is
                    // given to the application through setDeactivatedAdobeID before the account
                    // task starts.
                    if (drmService.isDeviceActivated() && userService.isVendorIdEnabled()) {
                        application.setDeactivatedAdobeID(drmService.getAdobeDRMID(), false);
                    }
                    runActivation();
                }
            }
        });

        Intent intent = getActivity().getIntent();
        createdDuringCheckout = intent.getBooleanExtra("CREATE_ACCOUNT_DURING_CHECKOUT", false);
        // During checkout the selection hint text changes and the spinner gets an info dialog
        // whose Proceed button only cancels it.
        if (createdDuringCheckout) {
            TextView v = (TextView) getView().findViewById(R.id.createAccountSelectionText);
            v.setText(R.string.createAccountSelectionHintCheckout);
            storeSelect.setDialog(new AlertDialog.Builder(context).setTitle(getString(R.string.selectionHintCheckoutTitle))
                    .setMessage(getString(R.string.selectionHintCheckout)).setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked OK
                            dialog.cancel();
                        }
                    }).create());
        }

        storeSelect.setOnItemSelectedListener(new StoreSelectionOnItemSelectedListener());

    }

    /**
     * Shows the loading dialog and starts the creation task; the dialog is closed in
     * continueOnPostExecute or onError, and onResume shows it again while the task is still
     * pending.
     */
    void runActivation() {
        showLoadingDialog();

        mCreateAccountTask = new TxtrBaseAsyncTask<Void, Void, Void>() {

            // Captured when the task object is built, before setUserNature can change it, so the
            // background step can tell whether the store switched.
            final UserNature oldUserNature = userService.getUserNature();

            UserNature userNature = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The selected nature is read in onPreExecute and stays null when the spinner is
                // missing or has no UserNature selected.
                if (storeSelect != null) {
                    Object selectedItem = storeSelect.getSelectedItem();
                    if (selectedItem instanceof UserNature) {
                        userNature = (UserNature) selectedItem;

                    }
                }
            }
            @Override
            protected Void performTaskInBackground(Void... params) throws UserService.UserServiceException,
                    DRMManager.DRMException, IOException {

                // The chosen nature is applied before createAccount, so the account call runs with
                // it set.
                if (userNature != null) {
                    userService.setUserNature(userNature);
                }
                // In email sign-up mode the email text is passed both as username and as email.
                if (application.getAppConfig().isSignupWithEmailEnabled()) {
                    userService.createAccount(editEmail.getText().toString(), editEmail.getText().toString(), //
                            editPassword.getPassword().toString(), editPasswordRetype.getText().toString(), //
                            mCheckboxNewsletter.isChecked(), drmService);
                } else {
                    userService.createAccount(editUsername.getText().toString(), editEmail.getText().toString(), //
                            editPassword.getPassword().toString(), editPasswordRetype.getText().toString(), //
                            mCheckboxNewsletter.isChecked(), drmService);
                }

                Settings settings = Settings.getInstance(getActivity());
                // one day in milliseconds
                settings.updateEmailConfirmationNextShown(86400000L);

                // Update the cached UserService data.
                userService.invalidateCache(false);
                // The cache is refilled right after invalidation, and Beagle settings are then
                // synced from the refreshed service.
                userService.fillCache();
                BeagleUtils beagleUtils = new BeagleUtils();
                beagleUtils.syncBeagleSettings(context, userService);
                // 784234 is set only when both natures are known, their names differ and the
                // account was made during checkout; for example old name "de", new name "at" gives
                // 784234 plus a toast in checkout and 1 outside it, while a null nature or equal
                // names always give 1.
                if ((oldUserNature != null) && (userNature != null)) {
                    if (!oldUserNature.getName().equals(userNature.getName())) {
                        application.setReloadStore(true);
                        application.finishAllStoreActivitiesButLandingPage();
                        if (createdDuringCheckout) {
                            ToastHelper.showErrorToast(//
                                    context, R.string.messageSwitchedStore);
                            setResult(784234);
                        } else {
                            setResult(1);
                        }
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
                // Clearing the task reference keeps onResume from showing the loading dialog
                // again.
                dismissLoadingDialog();
                mCreateAccountTask = null;
                // When the activity asks for the dialog, finishing is left to its OK button;
                // otherwise the screen finishes at once.
                if (context.shallDialogBeShown()) {
                    showEmailConfirmationDialog();
                } else {
                    finish();
                }
            }

            @Override
            protected void onError() {
                dismissLoadingDialog();
                mCreateAccountTask = null;
                // Both password fields are emptied, so a retry needs the passwords typed again.
                editPassword.setPassword("");
                editPasswordRetype.setText("");
                Exception error = getError();
                // DRM failures get a fixed toast; every other error shows its own message in a
                // generic info dialog.
                if (error instanceof DRMManager.DRMException) {
                    // Block signup with good reason and catch possible Adobe
                    // DRM errors
                    ToastHelper.showErrorToast(context,//
                            context.getString(R.string.activationErrorDuringAccountCreation));
                } else {
                    DialogFactory.createSimpleInfoDialog(context, //
                            getString(R.string.genericError), error.getMessage());
                }
            }
        };
        mCreateAccountTask.execute();
    }

    @Override
    public void onResume() {
        // Shows the loading dialog again whenever a creation task is still pending and not cancelled.
        if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled()) {
            showLoadingDialog();
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancel running tasks.
        if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled()) {
            mCreateAccountTask.cancel(false);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.w(context, "User Service disconnected");
    }

    private class StoreSelectionOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            storeSelectValue = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Loads the user natures and hands the first one's password policy to the password field; an
     * empty list makes get(0) throw an IndexOutOfBoundsException.
     */
    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        userNatures = userService.getUserNatures();
        mPasswordPolicy = userNatures.get(0).getPasswordPolicy();
        editPassword.setPasswordPolicy(mPasswordPolicy);
    }

    @Override
    public void continueOnReady() {

        super.continueOnReady();
        analyticsService.reportGeneralEvent("/settings/createaccount");
        // A username already known to the service is copied into the field, even in email mode
        // where the field is hidden.
        if (userService.getUserName() != null) {
            editUsername.setText(userService.getUserName());
        }

        // Always show the soft input when the dialog window gets focus
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        View groupStoreSelection = getView().findViewById(R.id.settingsGroupStoreSelection);
        TextView singleStoreText = (TextView) getView().findViewById(R.id.createAccountDefaultStoreText);
        if (userService.isMultiStoreEnabled()) {
            CountrySelectionUtils.setAdapterForCountrySelection(getActivity(), //
                    localService, userService, storeSelect, userNatures, userService.getUserNature());
            // After the adapter is set, a remembered nonzero position is reapplied; position 0 is
            // left as the adapter set it.
            if (storeSelectValue != 0) {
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
                // With a single store, the text names the country looked up by the current
                // nature's upper-cased country code, e.g. code "de" is looked up as "DE".
                singleStoreText.setText(getResources().getString(R.string.createAccountDefaultStoreText, localService.getCountries().get(userService.getUserNature().getCountryCode().toUpperCase())));
                singleStoreText.setVisibility(View.VISIBLE);
            }
        }
        // Repeats the username hiding from onActivityCreated for the email sign-up mode.
        if (application.getAppConfig().isSignupWithEmailEnabled()) {
            editUsername.setVisibility(View.GONE);
            View labelUsername = getView().findViewById(R.id.settingsUserAccountUsername);
            if (labelUsername != null) {
                labelUsername.setVisibility(View.GONE);
            }
        }

        // The hint is the length part, then either the character-type part when more than one
        // class is required or a full stop, then the common part; e.g. minimum 8 with 1 class
        // gives length text, ".", common text.
        if (mPasswordPolicy != null) {

            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.hintPasswordLength, mPasswordPolicy.getMinimumLength()));
            if (mPasswordPolicy.getRequiredNumberOfCharacterClasses() > 1) {
                builder.append(getString(R.string.hintPasswordCharacterTypes, mPasswordPolicy.getRequiredNumberOfCharacterClasses()));
            } else {
                builder.append(".");
            }
            builder.append(getString(R.string.hintPasswordCommon));
            passwordHintTextView.setText(builder.toString());
        }

    }

    /**
     * Shows a non-cancelable dialog whose HTML message embeds the entered email and a feedback
     * address; its OK button finishes the screen, so finishing waits for the user.
     */
    private void showEmailConfirmationDialog() {

        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();

            }

        };
        VerificationEmailHelper.getFeedbackEmailAddress(context, userService);
        CharSequence dialogMessage = Html.fromHtml(getString(R.string.create_account_mail_confirmation_message, editEmail.getText(),
                VerificationEmailHelper.getFeedbackEmailAddress(context, userService)));

        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(getActivity());
        dialog.setTitle(getString(R.string.create_account_mail_confirmation_title));
        dialog.setMessageWithLink(dialogMessage);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.create_account_mail_confirmation_okbutton, okAction);
        dialog.show(getFragmentManager(), "CreateAccountConfirmationMailSent");
    }


    /**
     * Maps configuration orientation and display rotation to a fixed request: landscape with
     * rotation 0 or 90 gives LANDSCAPE, other rotations REVERSE_LANDSCAPE; portrait with 0 or 270
     * gives PORTRAIT, others REVERSE_PORTRAIT; any other orientation value requests the initial 0.
     */
    public void lockOrientation() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = 0;
        int tempOrientation = getResources().getConfiguration().orientation;
        switch(tempOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }
        getActivity().setRequestedOrientation(orientation);
    }


}
