/*
 * Fills a state Spinner or a state list for a country by looking the country up, ignoring case, in
 * one string-array resource of country names. It then reads the matching state list from a
 * parallel typed array of string-array resource IDs at the same index, so the two arrays must stay
 * index-aligned. The Spinner variant shows the full list, swapping in a localized label for an
 * empty first entry, while the list variant drops that first entry.
 */
package com.brilatec.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brilatec.android.R;

import java.util.ArrayList;
import java.util.List;

public class StateSelectionUtils {

    /**
     * A null country leaves the spinner and the other views untouched; if several country entries
     * match, all of their states are appended in order.
     */
    public static void setAdapterForStateSelection(String country, Context context, Spinner statesSpinner, View... otherViewsToEnable) {
        if (country != null) {
            List<String> stateNames = new ArrayList<String>();

            String[] countries = context.getResources().getStringArray(R.array.countrystatesmapping_countries);
            for (int i = 0; i < countries.length; i++) {
                if (country.equalsIgnoreCase(countries[i])) {

                    TypedArray statearrays = context.getResources().obtainTypedArray(R.array.countrystatesmapping_statearrays);
                    // The state array is found by position, so country index i must point at that
                    // country's state array resource.
                    String[] states = context.getResources().getStringArray(statearrays.getResourceId(i, 0));
                    for (int z = 0; z < states.length; z++) {
                        String state = states[z];
                        // Only the first entry gets the placeholder check, because it serves as
                        // the "no state" choice.
                        if (z == 0) {
                            // first entry may be empty -> replace with localized if existing
                            if (state == null || state.length() == 0) {
                                // A resource ID of 0 means the placeholder array has no resource
                                // at index 0, so the empty string stays as the first item.
                                int resid = context.getResources().obtainTypedArray(R.array.countrystatesmapping_emptystate).getResourceId(0, 0);
                                if (resid != 0) {
                                    state = context.getString(resid);
                                }
                            }
                        }
                        stateNames.add(state);
                    }
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, stateNames);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            statesSpinner.setAdapter(adapter);
            // With no matching country the list is empty: the spinner is hidden and the extra
            // views keep their current visibility.
            if (stateNames.size() > 0) {
                adapter.notifyDataSetChanged();
                statesSpinner.setVisibility(View.VISIBLE);
                statesSpinner.setClickable(true);
                statesSpinner.setEnabled(true);

                for (View view : otherViewsToEnable) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                statesSpinner.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Unlike the other two methods, country must be non-null here. The loop starts at 1, so states
     * ["", "Alabama", "Alaska"] yield ["Alabama", "Alaska"].
     */
    public static ArrayList<String> getListForStateSelection(String country, Context context) {

        ArrayList<String> stateNames = new ArrayList<String>();
        String[] countries = context.getResources().getStringArray(R.array.countrystatesmapping_countries);
        for (int i = 0; i < countries.length; i++) {
            if (country.equalsIgnoreCase(countries[i])) {

                TypedArray statearrays = context.getResources().obtainTypedArray(R.array.countrystatesmapping_statearrays);
                String[] states = context.getResources().getStringArray(statearrays.getResourceId(i, 0));
                for (int z = 1; z < states.length; z++) {
                    String state = states[z];

                    stateNames.add(state);
                }
            }
        }
        return stateNames;
    }

    /**
     * Returns true as soon as a listed country matches, without checking that its state array has
     * any entries; null gives false.
     */
    public static boolean isCountryWithStateSelection(String country, Context context) {
        if (country != null) {
            String[] countries = context.getResources().getStringArray(R.array.countrystatesmapping_countries);
            for (int i = 0; i < countries.length; i++) {
                if (country.equalsIgnoreCase(countries[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
