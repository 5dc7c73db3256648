package com.brilatec.android.renderer;

import android.content.Context;

import com.brilatec.android.R;

/**
 * These are the font sizes we allow in the renderer.
 */
public enum FontSize {
    /** extra small */
    xsmall(9),

    /** small */
    small(15),

    /** medium */
    medium(21),

    /** large */
    large(27),

    /** extra large */
    xlarge(33);

    /**
     * Sizes are in sp, from 9 to 33 in steps of 6.
     */
    private final float sizeInSp;

    private FontSize(final float sizeInSp) {
        this.sizeInSp = sizeInSp;
    }

    public float getSize() {
        return sizeInSp;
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
        final String[] fontSizes = context.getResources().getStringArray(R.array.enumSettingsAppearanceFontSizeHumanReadable);
        // Indexed by ordinal, so the string array must list its labels in declaration order.
        return fontSizes[ordinal()];
    }

    /** returns the rendererSettingsFontSize per fontSizes (in pt) */
    public static FontSize getFontSizePerTextSize(final float fontSize) {
        // xsmall is never returned: 9 pt or less gives small, 10 pt gives medium, and anything
        // above 15 gives xlarge. The final return is reached only for NaN.
        if (fontSize <= 9) {
            return FontSize.small;
        } else if (fontSize <= 12) {
            return FontSize.medium;
        } else if (fontSize <= 15) {
            return FontSize.large;
        } else if (fontSize > 15) {
            return FontSize.xlarge;
        }
        return FontSize.medium;
    }
}
