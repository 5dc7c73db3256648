package com.brilatec.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;

/**
 * This class provides a helper to show a tooltips overlay to explain single
 * features visually.
 * Every tooltip is shown to the user only once; dismissing it is stored in the SharedPreferences.
 * <p/>
 * All possible tooltips are defined in the {@link Tooltip} enum.
 * While a tooltip is visible, the views listed in {@link Tooltip#resourcesToDisable} are disabled.
 */

public class TooltipsHelper {

    /**
     * All possible tooltips represented by a enum object.
     * Please add additional tooltips enum items here
     */
    public enum Tooltip {
        /**
         * The constructor takes the views to disable as trailing varargs, so they come after the
         * close and settings ids. The two variants of a state share a preference key, so
         * dismissing either one hides both.
         */
        LIBRARY_NOT_LOGGED_IN("keyShowToolTipOverlayLibraryNotLoggedIn",
                R.layout.library_tooltips_overlay_not_logged_in, R.id.tooltips_overlay, R.id.tooltip_button_close,
                R.id.tooltip_icon_settings, R.id.titlebar_imagebutton_search),

        LIBRARY_NOT_LOGGED_IN_WO_MENU_BUTTON("keyShowToolTipOverlayLibraryNotLoggedIn",
                R.layout.library_tooltips_overlay_not_logged_in_wo_menu_button, R.id.tooltips_overlay, R.id.tooltip_button_close,
                R.id.tooltip_icon_settings, R.id.titlebar_imagebutton_search),

        LIBRARY_LOGGED_IN("keyShowToolTipOverlayLibraryLoggedIn",
                R.layout.library_tooltips_overlay_logged_in, R.id.tooltips_overlay, R.id.tooltip_button_close,
                null, R.id.titlebar_imagebutton_search),

        LIBRARY_LOGGED_IN_WO_MENU_BUTTON("keyShowToolTipOverlayLibraryLoggedIn",
                R.layout.library_tooltips_overlay_logged_in_wo_menu_button, R.id.tooltips_overlay, R.id.tooltip_button_close,
                null, R.id.titlebar_imagebutton_search);

        final String preferenceKey;
        final int layoutResourceId;
        final int layoutInsertionPoint;
        final Integer[] resourcesToDisable;
        final Integer closeElementResourceId;
        final Integer settingsElementResourceId;

        /**
         * Creates a new tooltip with a specified preference
         *
         * @param preferenceKey             key under which the visibility is stored in the preferences
         * @param layoutResourceID          layout of the overlay
         * @param layoutInsertionPoint      ID of the view group in which overlay shall be inserted
         * @param resourcesToDisable        An array of IDs from resources which shall be temporarily disabled during
         *                                  tooltips exist.
         * @param closeElementResourceId    ID of an element which closes the tooltip if clicked, or null
         * @param settingsElementResourceId ID of an element which opens the settings if clicked, or null
         */
        Tooltip(String preferenceKey, int layoutResourceID, int layoutInsertionPoint,
                Integer closeElementResourceId, Integer settingsElementResourceId, Integer... resourcesToDisable) {
            this.preferenceKey = preferenceKey;
            this.layoutResourceId = layoutResourceID;
            this.layoutInsertionPoint = layoutInsertionPoint;
            this.resourcesToDisable = resourcesToDisable;
            this.closeElementResourceId = closeElementResourceId;
            this.settingsElementResourceId = settingsElementResourceId;
        }


        @Override
        public String toString() {
            return preferenceKey;
        }
    }

    /**
     * Fade in and fade out duration, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * This state is static, so only one tooltip is tracked at a time. A new call to handleTooltips
     * replaces the references of the previous one.
     */
    private static LayoutInflater layoutInflater;
    private static AlphaAnimation fadeInAnim;
    private static ImageView closeElement;
    private static ImageView settingsElement;

    private static android.content.SharedPreferences preferences;


    /**
     * Set after the first dismissal so later clicks on the same overlay do not fade out or save
     * again.
     */
    private static boolean isAlreadyClicked;
    private static RelativeLayout layoutInsertionPoint;
    private static View overlayLayout;

    /**
     * Shows the given tooltip overlay on top of the activity and fades it in, unless it was dismissed before.
     */
    public static void handleTooltips(final Activity activity, final Tooltip tooltip) {
        // Aim: Handles the presentation of all tooltips related to the Library for the Library Users (not logged in or logged in)

        TxtrApplication app = (TxtrApplication) activity.getApplication();

        // The flag is reset on every display, so each newly shown overlay can be dismissed once.
        if (app.getAppConfig().isTooltipsEnabled()) {
            isAlreadyClicked = false;


            // check whether the tooltip is shown first time and than show tooltip AND store it to not show it a 2nd time
            if (TxtrApplication.DEFAULT_PREFERENCES != null && TxtrApplication.DEFAULT_PREFERENCES.length() > 0) {
                preferences = activity.getSharedPreferences(TxtrApplication.DEFAULT_PREFERENCES, 0); // 0 == mode private

            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            }

            fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnim.setDuration(ANIMATION_DURATION);

            // GET the required values from the shared preferences file -> default is true (if the shared preferences does not yet exists, the tooltip is shown
            boolean shown = preferences.getBoolean(tooltip.preferenceKey, true);
            // The key is absent until the tooltip has been dismissed, so the default of true shows
            // it the first time.
            if (shown) {


                // set correct views from xml representation
                layoutInsertionPoint = (RelativeLayout) activity.findViewById(tooltip.layoutInsertionPoint);
                layoutInsertionPoint.setVisibility(View.VISIBLE);
                layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated with attachToRoot false so the parent's layout params apply. It is then
                // added at index 0 after removing any current first child, so repeated calls do
                // not stack overlays.
                overlayLayout = layoutInflater.inflate(tooltip.layoutResourceId, layoutInsertionPoint, false);
                if (layoutInsertionPoint.getChildAt(0) != null) {
                    View viewToRemove = layoutInsertionPoint.getChildAt(0);
                    ((ViewManager) viewToRemove.getParent()).removeView(viewToRemove);
                }
                layoutInsertionPoint.addView(overlayLayout, 0);

                // Retrieve defined elements
                if (tooltip.closeElementResourceId != null) {
                    closeElement = (ImageView) activity.findViewById(tooltip.closeElementResourceId);
                }
                if (tooltip.settingsElementResourceId != null) {
                    settingsElement = (ImageView) activity.findViewById(tooltip.settingsElementResourceId);
                }

                // Disable all resources that should not be accessible during the tutorial is shown
                for (int resourceId : tooltip.resourcesToDisable) {
                    // An action view (the search item) is only in the window once the options
                    // menu has been built, which comes after the fragment's first onResume.
                    View view = activity.findViewById(resourceId);
                    if (view != null) {
                        view.setEnabled(false);
                    }
                }

                // close the tooltip via the close element
                if (closeElement != null) {
                    closeElement.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            animateOutAndSavePreference(activity, tooltip);
                            isAlreadyClicked = true;
                        }
                    });
                } else {
                    // If of no element is defined this means a close action is assigned to the whole
                    // layout.
                    overlayLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            animateOutAndSavePreference(activity, tooltip);
                            isAlreadyClicked = true;

                        }
                    });
                }

                if (settingsElement != null) {
                    settingsElement.setOnClickListener(new View.OnClickListener() {

                        @TargetApi(Build.VERSION_CODES.DONUT)
                        @Override
                        public void onClick(View v) {

                            // Restricted to this app's package. REORDER_TO_FRONT brings an
                            // existing settings activity forward instead of stacking a new one.
                            // The overlay is dismissed first so it is already stored as seen.
                            Intent settingsIntent = new Intent("com.brilatec.android.intent.action.SHOW_SETTING");
                            settingsIntent.setPackage(activity.getPackageName());
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            animateOutAndSavePreference(activity, tooltip);

                            activity.startActivity(settingsIntent);
                            isAlreadyClicked = true;


                        }
                    });
                }

                //and finally start animation
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.startAnimation(fadeInAnim);
            }
        }
    }

    /**
     * Dismisses the overlay, stores false under the tooltip's key (toString returns preferenceKey)
     * so it never shows again, and re-enables the disabled views. commit writes synchronously.
     */
    private static void animateOutAndSavePreference(Activity activity, Tooltip tooltip) {
        if (!isAlreadyClicked) {
            AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnim.setDuration(ANIMATION_DURATION);
            layoutInsertionPoint.startAnimation(fadeOutAnim);

            layoutInsertionPoint.setVisibility(View.GONE);
            preferences.edit().putBoolean(tooltip.toString(), false).commit();

            //and re-enable interaction with views
            for (int resourceId : tooltip.resourcesToDisable) {
                View view = activity.findViewById(resourceId);
                if (view != null) {
                    view.setEnabled(true);
                }
            }

        }
    }
}
