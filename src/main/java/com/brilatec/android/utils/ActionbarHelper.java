package com.brilatec.android.utils;

import android.app.ActionBar;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.brilatec.android.R;

import de.akquinet.android.androlog.Log;

/**
 * Helper class offering operations for actionbar handling.
 *
 */
public class ActionbarHelper {

    /**
     * Handles the actionbar custom title setup.
     * 
     * @param fragmentActivity the activity offering the actionbar.
     * @param titleStringResId the string resource id pointing to the title string resource.
     * @return instance of the actionbar element or <code>null</code> if more than one title id
     *         was given or the activity has no actionbar.
     */
    public static ActionBar handleActionbar(FragmentActivity fragmentActivity,
            Integer... titleStringResId) {
        ActionBar actionbar = null;
        // Callers must pass exactly one resource id. With more than one, the error is logged and
        // null is returned without touching the action bar.
        if (titleStringResId.length > 1) {
            Log.e("Only 1 ressource Id can be specified as an ActionBar title!");
        } else {
            actionbar = fragmentActivity.getActionBar();
            if (actionbar != null) {
                // The title text is set before restyling, so the text appearance below applies to
                // the new title.
                actionbar.setTitle(fragmentActivity.getResources().getString(titleStringResId[0]));
                TextView actionTitle = null;

                // look up the platform's actionbar title view to apply the custom text style
                if (0 == 0) {
                    // The title view belongs to the platform's action bar layout, not the app's.
                    // Its id is therefore looked up by name in the "android" framework package at
                    // runtime.
                    int actionBarTitleId = Resources.getSystem().getIdentifier(
                            "action_bar_title", "id", "android");
                    actionTitle = (TextView) fragmentActivity.findViewById(actionBarTitleId);
                }

                if (actionTitle != null) {
                    actionTitle.setTextAppearance(fragmentActivity, R.style.actionbarTextStyle);
                }
            }

        }

        return actionbar;
    }

}
