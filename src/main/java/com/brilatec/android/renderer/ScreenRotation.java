package com.brilatec.android.renderer;

import android.content.Context;

import com.brilatec.android.R;

public enum ScreenRotation {
    portrait, landscape, sensor;

    /**
     * Maps the given rotation policy to a screen orientation
     *
     * @return one of the three constants
     *         <ul>
     *         <li>ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
     *         <li>ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
     *         <li>ActivityInfo.SCREEN_ORIENTATION_SENSOR
     *         </ul>
     */
    public static int getOrientation(final ScreenRotation policy) {
        // 1, 0 and 4 are the values of the ActivityInfo constants SCREEN_ORIENTATION_PORTRAIT,
        // LANDSCAPE and SENSOR; any other policy, including null, yields 4.
        return policy == portrait ? 1 : policy == landscape ? 0 : 4;
    }

    /**
     * Returns a human readable description of this element, loaded from the localised string array of the
     * supplied context.
     *
     * @param context
     *            The context to your current activity
     * @return a String representation
     */
    public String toI18nString(final Context context) {
        final String[] orientations = context.getResources().getStringArray(R.array.enumSettingsAppearanceScreenRotationHumanReadable);
        // Indexed by ordinal; the string array must follow declaration order.
        return orientations[ordinal()];
    }
}
