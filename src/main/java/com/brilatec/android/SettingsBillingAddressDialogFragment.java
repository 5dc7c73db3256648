/*
 * Shows an editable billing-address dialog that loads the user's store type ("user nature") and
 * saved address from the user service, then saves or clears that address on the server. fetchData
 * loads the data off the UI thread; continueOnReady fills the country spinner, state spinner and
 * text fields in that order; the submit button checks the input, then hands it to saveSettings. A
 * nature name ending in ".int" marks an international store, which swaps the fixed country text
 * for a country spinner. Both the save and delete paths show a loading dialog, call the server in
 * a background task, and close the dialog on success.
 */
package com.brilatec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.CountrySelectionUtils;
import com.brilatec.android.utils.StateSelectionUtils;
import com.brilatec.connector.UserManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrUserUtils;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Fields are filled in two stages: the views in onActivityCreated, and the server data
 * (billingAddress, userNatureCountryCode, userNatures, isInternationalStore) in fetchData, which
 * continueOnReady and the click handlers read later.
 */
public class SettingsBillingAddressDialogFragment extends TxtrBaseDialogFragment {

    private EditText             editFirstName;
    private EditText             editLastName;
    private EditText             editAddressPart1;
    private EditText             editAddressPart2;
    private EditText             editZipcode;
    private EditText             editCity;
    private EditText             editCountry;
    private Spinner              spinnerStates, spinnerCountries;
    private Activity             context;

    private Map<String, String>  billingAddress;
    private String               userNatureCountryCode;
    private List<UserNature>     userNatures;
    /**
     * Stays false unless fetchData sees a nature name ending in ".int"; userNatures is loaded only
     * in that case.
     */
    private boolean              isInternationalStore = false;
    private View                 statesGroup;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * even though it is empty.
     */
    public SettingsBillingAddressDialogFragment() {

    }

    /**
     * Picks the layout once, from the nature known at creation time: countries that have state
     * selection get the layout with the state spinner, and all others, including a null nature,
     * get the plain one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(getString(R.string.settingsBillingAddress));
        UserNature userNature = userService.getUserNature();
        if (userNature != null && StateSelectionUtils.isCountryWithStateSelection(userNature.getCountryCode(), getActivity())) {
            return inflater.inflate(R.layout.settings_billing_address_us, container, false);
        }
        else {
            return inflater.inflate(R.layout.settings_billing_address, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        editFirstName = (EditText) getView().findViewById(R.id.settingsBillingAddressEditFirstName);
        editLastName = (EditText) getView().findViewById(R.id.settingsBillingAddressEditLastName);
        editAddressPart1 = (EditText) getView().findViewById(R.id.settingsBillingAddressEditPart1);
        editAddressPart2 = (EditText) getView().findViewById(R.id.settingsBillingAddressEditPart2);
        editZipcode = (EditText) getView().findViewById(R.id.settingsBillingAddressEditZipcode);
        editCity = (EditText) getView().findViewById(R.id.settingsBillingAddressEditCity);
        editCountry = (EditText) getView().findViewById(R.id.settingsBillingAddressEditCountry);
        spinnerStates = (Spinner) getView().findViewById(R.id.settingsBillingAddressSpinnerStates);
        spinnerCountries = (Spinner) getView().findViewById(R.id.settingsBillingAddressSpinnerCountries);

        // Changing the country rebuilds the state list for the new country; items that are not
        // UserNature instances are ignored.
        spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Object selectedItem = spinnerCountries.getSelectedItem();
                if (selectedItem instanceof UserNature) {
                    handleState((UserNature) selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        statesGroup = (View) getView().findViewById(R.id.settingsBillingAddressStatesGroup);

        Button buttonSubmit = (Button) getView().findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // verifyInput returns null only when every check passes, so any non-null value
                // blocks the save and is shown as a toast.
                String verifyError = verifyInput();
                if (verifyError != null) {
                    ToastHelper.showErrorToast(context, verifyError);
                }
                else {

                    // Each text value that is blank after trimming becomes null before it is sent.
                    // verifyInput counts raw characters, so a field of only spaces passes
                    // validation and is still sent as null.
                    String firstName = editFirstName.getText().toString();
                    if (firstName.trim().equals("")) {
                        firstName = null;
                    }

                    String lastName = editLastName.getText().toString();
                    if (lastName.trim().equals("")) {
                        lastName = null;
                    }

                    String addressLine1 = editAddressPart1.getText().toString();
                    if (addressLine1.trim().equals("")) {
                        addressLine1 = null;
                    }

                    String addressLine2 = editAddressPart2.getText().toString();
                    if (addressLine2.trim().equals("")) {
                        addressLine2 = null;
                    }

                    String zip = editZipcode.getText().toString();
                    if (zip.trim().equals("")) {
                        zip = null;
                    }

                    String city = editCity.getText().toString();
                    if (city.trim().equals("")) {
                        city = null;
                    }

                    // In a single-country store the country always comes from the user nature, not
                    // from the saved address; in an international store it comes from the selected
                    // spinner item and stays "" if that item is not a UserNature.
                    String countryCode = "";
                    if (!isInternationalStore) {
                        countryCode = userNatureCountryCode;
                    }
                    else {

                        Object selectedItem = spinnerCountries.getSelectedItem();
                        if (selectedItem instanceof UserNature) {

                            UserNature userNatureSelected = ((UserNature) selectedItem);
                            countryCode = userNatureSelected.getCountryCode();
                        }
                    }

                    // State stays "" when the state spinner has no entries, which is the case for
                    // countries without state selection.
                    String state = "";

                    if (spinnerStates.getCount() >= 1 && spinnerStates.getSelectedItem().toString() != null) {
                        state = spinnerStates.getSelectedItem().toString();
                    }

                    saveSettings(firstName, lastName, addressLine1, addressLine2, zip, city, state, countryCode);
                }
            }
        });

        Button buttonDelete = (Button) getView().findViewById(R.id.buttonDeleteBillingAddress);
        buttonDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Deletes the address by sending empty strings for every field with the trailing
                // flag set to true, where saveSettings passes false.
                new TxtrBaseAsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {

                        showLoadingDialog();
                    }

                    @Override
                    protected Boolean performTaskInBackground(Void... params) throws IOException {

                        UserManager.UserUpdateBillingAddressResult result = userService.setBillingAddress("", "", "", "", "", "", "", "", true);
                        if (result == UserManager.UserUpdateBillingAddressResult.FAILURE) {
                            Log.e(context, "Cannot delete user setting.");
                            return false;
                        }
                        else {
                            return true;
                        }
                    }

                    @Override
                    protected void continueOnPostExecute(Boolean saved) {

                        // A FAILURE result has no exception of its own, so it is routed through
                        // the same onError handling that a thrown failure uses.
                        if (saved == false) {
                            onError();
                        }
                        else {
                            dismissLoadingDialog();
                            finish();
                        }
                    }

                    @Override
                    protected void onError() {

                        Exception error = getError();
                        Log.e(context, "saveSettings(): User settings not deleted ", error);
                        dismissLoadingDialog();
                        // An invalid-authentication error goes to the fragment's own onError
                        // handler; every other error only shows a generic failure toast.
                        if (error instanceof AuthenticationInvalidTxtrException) {
                            SettingsBillingAddressDialogFragment.this.onError(error);
                        }
                        else {
                            ToastHelper.showErrorToast(context, getString(R.string.messageActionFailed));
                        }
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * The server calls run only on a first load, so resuming does not overwrite values the user
     * already sees.
     */
    @Override
    public void fetchData() throws Exception {

        super.fetchData();
        if (!isResuming()) {
            try {
                userService.detectAndSetUserNature();
                billingAddress = userService.getBillingAddress();

                if (userService.getUserNature() != null) {
                    // The code is stored upper-cased because updateViews uses it directly as a key
                    // into localService.getCountries(), where the saved country is upper-cased
                    // too.
                    userNatureCountryCode = userService.getUserNature().getCountryCode().toUpperCase();
                    if (userService.getUserNature().getName().endsWith(".int")) {
                        isInternationalStore = true;
                        userNatures = userService.getUserNatures();
                    }
                }
            }
            catch (IOException e) {
                Log.e(context, "Cannot retrieve the usernature or the billing address from the server", e);
                ToastHelper.showErrorToast(getActivity(), getString(R.string.messageUnableToContactServer));
                finish();
            }
        }

    }

    /**
     * Order matters here: the country adapter must exist before updateViews searches its items for
     * the saved country, and handleState needs the final, possibly nulled, nature.
     */
    @Override
    public void continueOnReady() {

        super.continueOnReady();

        analyticsService.reportGeneralEvent("/settings/address");

        UserNature userNature = userService.getUserNature();
        if (isInternationalStore) {
            editCountry.setVisibility(View.GONE);
            spinnerCountries.setVisibility(View.VISIBLE);

            if (spinnerCountries != null) {
                // No preselected country for the "WO" user nature
                if (userNature.getCountryCode().equalsIgnoreCase("WO")) {
                    userNature = null;
                }
                // Remove the "WO" user natures from the selectable countries
                for (int i = 0; i < userNatures.size(); i++) {
                    UserNature nature = userNatures.get(i);
                    if (nature.getCountryCode().equalsIgnoreCase("WO")) {
                        userNatures.remove(i);
                        i--;
                    }

                }
                CountrySelectionUtils.setAdapterForCountrySelection(getActivity(), localService, userService, spinnerCountries, userNatures, userNature);
            }
        }

        handleState(userNature);

        updateViews();
    }

    /**
     * Copies the saved address into the form, with null values shown as empty text. Country
     * display depends on the store type: an international store selects the spinner item whose
     * code matches, ignoring case, and a single-country store shows the country's display name
     * from localService.
     */
    private void updateViews() {

        String firstName = TxtrUserUtils.getFirstName(billingAddress);
        String lastName = TxtrUserUtils.getLastName(billingAddress);
        String addressPart1 = TxtrUserUtils.getAddress1(billingAddress);
        String addressPart2 = TxtrUserUtils.getAddress2(billingAddress);
        String zipCode = TxtrUserUtils.getZipCode(billingAddress);
        String city = TxtrUserUtils.getCity(billingAddress);
        TxtrUserUtils.getState(billingAddress);
        String countryCode = TxtrUserUtils.getCountry(billingAddress);

        editFirstName.setText((firstName == null) ? "" : firstName);
        editLastName.setText((lastName == null) ? "" : lastName);
        editAddressPart1.setText((addressPart1 == null) ? "" : addressPart1);
        editAddressPart2.setText((addressPart2 == null) ? "" : addressPart2);
        editZipcode.setText((zipCode == null) ? "" : zipCode);
        editCity.setText((city == null) ? "" : city);

        if (isInternationalStore) {
            // If no item matches, or no country is saved, the spinner keeps the selection the
            // adapter set up.
            for (int i = 0; i < spinnerCountries.getCount(); i++) {
                UserNature itemAtPosition = (UserNature) spinnerCountries.getItemAtPosition(i);
                if (countryCode != null && countryCode.equalsIgnoreCase(itemAtPosition.getCountryCode())) {
                    spinnerCountries.setSelection(i);
                    break;
                }
            }
        }
        else {
            // Falls back to the user nature's country when the saved address has none, so the
            // field is never left unfilled on purpose.
            if (countryCode != null) {
                editCountry.setText(localService.getCountries().get(countryCode.toUpperCase()));
            }
            else {
                editCountry.setText(localService.getCountries().get(userNatureCountryCode));
            }
        }
    }

    /**
     * Rebuilds the state list for the given country and reselects the saved state if an item
     * equals it exactly; a null nature leaves the spinner and group unchanged.
     */
    private void handleState(UserNature userNature) {

        if (userNature != null) {
            View viewGroupToEnableOnXlargeDevices = (View) getView().findViewById(R.id.settingsBillingAddressStatesGroup);
            StateSelectionUtils.setAdapterForStateSelection(userNature.getCountryCode(), context, spinnerStates, viewGroupToEnableOnXlargeDevices);

            String state = TxtrUserUtils.getState(billingAddress);

            for (int i = 0; i < spinnerStates.getCount(); i++) {
                Log.d(this, spinnerStates.getItemAtPosition(i).toString());
                if (spinnerStates.getItemAtPosition(i).equals(state)) {
                    spinnerStates.setSelection(i);
                    break;
                }

            }

        }
    }

    private String verifyInput() {

        boolean verificationFailed = false;
        String errorMessage = null;

        if (editFirstName.length() < 1) {
            editFirstName.setError(getString(R.string.validationErrorFirstName));
            verificationFailed = true;
        }
        else {
            editFirstName.setError(null);
        }

        if (editLastName.length() < 1) {
            editLastName.setError(getString(R.string.validationErrorLastName));
            verificationFailed = true;
        }
        else {
            editLastName.setError(null);
        }

        if (editAddressPart1.length() < 1) {
            editAddressPart1.setError(getString(R.string.validationErrorAddress));
            verificationFailed = true;
        }
        else {
            editAddressPart1.setError(null);
        }

        if (editZipcode.length() < 1) {
            editZipcode.setError(getString(R.string.validationErrorZipCode));
            verificationFailed = true;
        }
        else {
            editZipcode.setError(null);
        }

        if (editCity.length() < 1) {
            editCity.setError(getString(R.string.validationErrorCity));
            verificationFailed = true;
        }
        else {
            editCity.setError(null);
        }

        if (verificationFailed) {
            errorMessage = getText(R.string.validationErrorToastMessage).toString();
        }

        // Position 0 is never accepted when states exist, so the first entry serves only as a
        // prompt.
        if (spinnerStates.getCount() > 0 && spinnerStates.getSelectedItemPosition() == 0) {
            errorMessage = getString(R.string.errorStateNotSelected);
        }

        // An international store requires a selected nature with a name; an entry with a null name
        // counts as no store chosen.
        if (isInternationalStore) {
            UserNature userNature = (UserNature) spinnerCountries.getSelectedItem();
            if (userNature.getName() == null) {
                errorMessage = getString(R.string.errorStoreNotSelected);
            }
        }

        return errorMessage;
    }

    /**
     * Sends the collected address with the trailing flag false, in a background task framed by the
     * loading dialog. On success it closes the dialog; otherwise it falls through to the same
     * error handling as the delete path, but with a billing-address specific message.
     */
    private void saveSettings(final String firstName, final String lastName, final String addressLine1, final String addressLine2, final String zip, final String city, final String state,
            final String countryCode) {

        new TxtrBaseAsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {

                showLoadingDialog();
            }

            @Override
            protected Boolean performTaskInBackground(Void... params) throws IOException {

                UserManager.UserUpdateBillingAddressResult result = userService.setBillingAddress(firstName, lastName, addressLine1, addressLine2, zip, city, state, countryCode, false);
                if (result == UserManager.UserUpdateBillingAddressResult.FAILURE) {
                    Log.e(context, "Cannot save user setting.");
                    return false;
                }
                else {
                    return true;
                }
            }

            @Override
            protected void continueOnPostExecute(Boolean saved) {

                // A FAILURE result returns false instead of throwing, so onError is called by hand
                // to share the error reporting path.
                if (saved == false) {
                    onError();
                }
                else {
                    dismissLoadingDialog();
                    finish();
                }
            }

            @Override
            protected void onError() {

                Exception error = getError();
                Log.e(context, "saveSettings(): User settings not deleted ", error);
                dismissLoadingDialog();
                if (error instanceof AuthenticationInvalidTxtrException) {
                    SettingsBillingAddressDialogFragment.this.onError(error);
                }
                else {
                    ToastHelper.showErrorToast(context, getString(R.string.messageUnsuccessValidationBillingAddress));
                }
            }
        }.execute();
    }
}
