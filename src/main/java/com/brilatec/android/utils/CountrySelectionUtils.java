package com.brilatec.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brilatec.android.R;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.UserNature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Class for handling repeatedly used functionality around the country selection. This selection
 * is required at several places in the UI, always using the same kind of logic, so it should be
 * handled equally in a common place.
 */
public class CountrySelectionUtils {

    /**
     * Implementation of the {@link UserNature} interface mainly used to have an empty spinner
     * selection entry calling {@link #toString()} (the prompt can be shown on spinner view).
     */
    private static class UserNatureSpinnerImpl implements UserNature {

        /**
         * A null delegate marks the prompt entry. Every getter then returns null, or false, and
         * toString shows the prompt text.
         */
        private final UserNature delegate;
        private Map<String, String> countries;
        private Context context;

        /**
         * Creates an empty spinner implementation.
         */
        public UserNatureSpinnerImpl(Context context) {
            this.context = context;
            this.delegate = null;
            this.countries = null;
        }

        /**
         * Creates an implementation of {@link UserNature} for the spinner.
         * @param delegate The delegate.
         * @param countries Map for translating country codes to the corresponded country names.
         */
        public UserNatureSpinnerImpl(Context context, UserNature delegate, Map<String, String> countries) {
            this.context = context;
            this.delegate = delegate;
            this.countries = countries;
        }

        @Override
        public String getName() {
            return delegate != null ? delegate.getName() : null;
        }

        @Override
        public String getCountryCode() {
            return delegate != null ? delegate.getCountryCode() : null;
        }

        @Override
        public String getShopUrl() {
            return delegate != null ? delegate.getShopUrl() : null;
        }

        @Override
        public boolean isVendorIdEnabled() {
            return delegate != null ? delegate.isVendorIdEnabled() : false;
        }

        @Override
        public String getAttempsBeforeLockout() {
            return delegate != null ? delegate.getAttempsBeforeLockout() : null;
        }

        @Override
        public String getLockoutPeriodMinutes() {
            return delegate != null ? delegate.getLockoutPeriodMinutes() : null;
        }

        @Override
        public PasswordPolicy getPasswordPolicy() {
            return delegate != null ? delegate.getPasswordPolicy() : null;
        }

        @Override
        public String toString() {
            String result;
            if (delegate == null) {
                result = context.getString(R.string.selectStorePrompt);
            } else {
                String cc = delegate.getCountryCode();
                // The lookup uses the upper-cased code. If there is no mapping, the raw code is
                // shown, e.g. "de" when "DE" is missing from the map.
                String name = countries.get(cc.toUpperCase());
                result = name != null ? name : cc;
            }
            return result;
        }
    };

    /**
     * Configures the provided country selection spinner based on the available functionality
     * for this application and the given list of user nature entries. The spinner entries
     * are generated for the given list and if the app is enabled
     * for multi store the country names (mapped from country codes) are used as spinner entries.
     * The spinner selection is restored with the so far chosen entry by using the preselected
     * user nature stored at the {@link Settings}.
     *
     * @param context The application context.
     * @param localLocalService The service for fetching the list of countries.
     * @param userService The service providing user related information.
     * @param countrySelectionSpinner Spinner to be setup for the country selection.
     * @param availableUserNatures The list of available user nature entries for the country
     *        selection spinner (should only contain entries for one store if the store does not
     *        support multistore - reason is it won't be considered by this method anyway).
     * @param currentUserNature User nature shown as the only (disabled) spinner entry if no
     *            available user natures are given.
     * @param textLayoutResource The resource id for the text element layout to use for spinner.
     */
    public static void setAdapterForCountrySelection(Context context, LocalService localLocalService, UserService userService,
            Spinner countrySelectionSpinner, List<UserNature> availableUserNatures, UserNature currentUserNature,
            final int textLayoutResource) {
        // For single-store apps the spinner is only hidden; no adapter or selection is set.
        if(!userService.isMultiStoreEnabled()) {
            countrySelectionSpinner.setVisibility(View.GONE);
        } else {
            // A null preselection means nothing was chosen yet, so the prompt entry is added to
            // the list below.
            String preselectedUserNature = Settings.getInstance(context).getPreselectedUserNature();
            // the country names mapped to country codes - used to replace country codes by
            // country names to be shown at the spinner
            final Map<String, String> countries = localLocalService.getCountries();
            if(availableUserNatures != null && availableUserNatures.size() > 0) {
                ArrayAdapter<UserNatureSpinnerImpl> adapter = new ArrayAdapter<UserNatureSpinnerImpl>(context, textLayoutResource);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // create adapter for spinner
                if (preselectedUserNature == null) {
                    // add the dropdown prompt
                    adapter.add(new UserNatureSpinnerImpl(context));
                }
                UserNatureSpinnerImpl preselectedUser = null;
                for (int i = 0; i < availableUserNatures.size(); i++) {
                    UserNature user = availableUserNatures.get(i);
                    UserNatureSpinnerImpl userNature2spinner = new UserNatureSpinnerImpl(context, user, countries);
                    adapter.add(userNature2spinner);
                    // Matching uses the user nature's name, not its country code. If several
                    // entries share the name, the last one wins; if none matches, preselectedUser
                    // stays null.
                    if (preselectedUserNature != null && user.getName().equals(preselectedUserNature)) {
                        // found preselected spinner entry
                        preselectedUser = userNature2spinner;
                    }
                }
                // Entries with a null country code, which is only the prompt, sort first. The
                // others are ordered by their shown label, the mapped country name or raw code.
                adapter.sort(new Comparator<UserNatureSpinnerImpl>() {

                    @Override
                    public int compare(UserNatureSpinnerImpl object1, UserNatureSpinnerImpl object2) {
                        String cc1 = object1.getCountryCode();
                        String cc2 = object2.getCountryCode();
                        int result;
                        if (cc1 == null && cc2 == null) {
                            result = 0;
                        } else if (cc1 == null) {
                            result = -1;
                        } else if (cc2 == null) {
                            result = 1;
                        } else {
                            String label1 = object1.toString();
                            String label2 = object2.toString();
                            result = label1.compareTo(label2);
                        }
                        return result;
                    }
                });
                countrySelectionSpinner.setAdapter(adapter);
                // The position is taken after sorting, so it points at the entry's final place in
                // the adapter.
                countrySelectionSpinner.setSelection(adapter.getPosition(preselectedUser));

                countrySelectionSpinner.setEnabled(true);
                countrySelectionSpinner.setClickable(true);
            } else if(currentUserNature != null) {
                // show the current store only
                ArrayAdapter<UserNature> adapter = new ArrayAdapter<UserNature>(context, textLayoutResource);
                // Shows the current store as the single entry; the spinner is disabled so it
                // cannot be changed.
                adapter.add(new UserNatureSpinnerImpl(context, currentUserNature, countries));
                countrySelectionSpinner.setAdapter(adapter);

                countrySelectionSpinner.setEnabled(false);
                countrySelectionSpinner.setClickable(false);
            } else {
                // fallback for empty data (e.g. error loading user nature list)
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, textLayoutResource);
                // Placeholder text when neither a list nor a current user nature is available.
                adapter.add(" - ");
                countrySelectionSpinner.setAdapter(adapter);

                countrySelectionSpinner.setEnabled(false);
                countrySelectionSpinner.setClickable(false);
            }
            // Reached from all three multi-store branches, so the spinner is shown even when
            // disabled.
            countrySelectionSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configures the provided country selection spinner like
     * {@link #setAdapterForCountrySelection(Context, LocalService, UserService, Spinner, List, UserNature, int)},
     * using the platform's simple spinner item layout.
     *
     * @param context The application context.
     * @param localLocalService The service for fetching the list of countries.
     * @param userService The service providing user related information.
     * @param countrySelectionSpinner Spinner to be setup for the country selection.
     * @param availableUserNatures The list of available user nature entries for the country
     *        selection spinner (should only contain entries for one store if the store does not
     *        support multistore - reason is it won't be considered by this method anyway).
     * @param currentUserNature User nature shown as the only (disabled) spinner entry if no
     *            available user natures are given.
     */
    public static void setAdapterForCountrySelection(Context context, LocalService localLocalService, UserService userService,
                                                     Spinner countrySelectionSpinner, List<UserNature> availableUserNatures, UserNature currentUserNature) {
        // Same as the overload above, using the platform's simple spinner item layout for the
        // entries.
        setAdapterForCountrySelection(context, localLocalService, userService, countrySelectionSpinner, availableUserNatures, currentUserNature, android.R.layout.simple_spinner_item);
    }


    /**
     * Parse selected country name from spinner and return selected country (as user nature)
     * @param countrySelectionSpinner Spinner to be setup for the country selection in the settings screen
     * @param userService The service providing user related information.
     * @return If multistore is enabled, then return country selected in dropdown for country
     * selection, else return current user country
     */
    public static UserNature getSelectedCountry(Spinner countrySelectionSpinner, UserService userService) {
        UserNature selectedCountry;
        // The prompt entry is also a UserNature, so selecting it returns an object whose getters
        // give null. Only non-UserNature items, such as the " - " placeholder, fall back to the
        // current user nature.
        if(userService.isMultiStoreEnabled()) {
            if (countrySelectionSpinner != null) {
                Object selectedItem = countrySelectionSpinner.getSelectedItem();
                if (selectedItem instanceof UserNature) {
                    selectedCountry = (UserNature) selectedItem;
                } else {
                    selectedCountry = userService.getUserNature();
                }
            } else {
                // no country chooser available - use the current user nature
                selectedCountry = userService.getUserNature();
            }
        } else {
            // multi store not supported, so hide the spinner and return the country of current user
            if (countrySelectionSpinner != null) {
                // Side effect: besides returning the user nature, this hides the spinner when
                // multi-store is off.
                countrySelectionSpinner.setVisibility(View.GONE);
            }
            selectedCountry = userService.getUserNature();
        }
        return selectedCountry;
    }


    /**
     *
     * @param context The application context.
     * @param localLocalService The service for fetching the list of countries.
     * @param userService The service providing user related information.
     * @param availableUserNatures The list of available user nature entries for the country
     *        selection spinner (should only contain entries for one store if the store does not
     *        support multistore - reason is it won't be considered by this method anyway).
     * @param currentUserNature User nature whose country code is listed if no available user
     *            natures are given.
     * @return Returns a list of the country codes
     */
    public static ArrayList<String> getListForCountrySelection(Context context, LocalService localLocalService, UserService userService,
                                                                List<UserNature> availableUserNatures, UserNature currentUserNature) {

        // Unlike setAdapterForCountrySelection, this method does not check whether multi-store is
        // enabled.
        ArrayList<String> listCountries = new ArrayList<String>();
        String preselectedUserNature = Settings.getInstance(context).getPreselectedUserNature();

        localLocalService.getCountries();
        if(availableUserNatures != null && availableUserNatures.size() > 0) {
            if (preselectedUserNature == null) {
                // The empty string stands in for the prompt and sorts first, since "" precedes
                // every other string.
                listCountries.add("");
            }

            // collect the user natures
            for (int i = 0; i < availableUserNatures.size(); i++) {
                UserNature user = availableUserNatures.get(i);
                // Codes are upper-cased and duplicates are kept.
                listCountries.add(user.getCountryCode().toUpperCase());
            }
            // Sorted by country code, not by country name as in the spinner.
            Collections.sort(listCountries);
        } else if(currentUserNature != null) {
            // list the current store only
            listCountries.add(currentUserNature.getCountryCode().toUpperCase());
        } else {
            // fallback for empty data (e.g. error loading user nature list)
            listCountries.add(" - ");
        }

        return listCountries;
    }

}
