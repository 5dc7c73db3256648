/*
 * Builds tinted copies of white drawable resources. Each public method picks a color, checks that
 * the resource id resolves, and only then loads and filters the drawable, returning null for
 * unknown ids.
 */
package com.brilatec.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.brilatec.android.R;

import de.akquinet.android.androlog.Log;

/**
 * A utility class providing helper methods around color filters
 */
public class FilteringUtils
{

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static final Drawable _getColoredDrawable(Context context, int whiteResId, int finalColor)
    {
        Drawable whiteDrawable = context.getResources().getDrawable(whiteResId);
        // Multiplying each channel by the color and adding zero maps white pixels to exactly that
        // color and leaves black pixels black; a mid-grey 0x80 channel becomes about half the
        // color's channel.
        ColorFilter cf = new LightingColorFilter(finalColor, 0);
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        whiteDrawable.mutate().setColorFilter(cf);
        return whiteDrawable;
    }

    private static final boolean _isResourceValid(Context context, int whiteResId)
    {
        boolean valid = true;
        try
        {
            // Called only for its exception: an id with no resource throws here and makes the
            // method report false.
            context.getResources().getResourceName(whiteResId);
        }
        catch(Exception e)
        {
            Log.e(e.getMessage());
            valid = false;
        }
        return valid;
    }

    /**
     * Takes in a white PNG and 'colorizes' it with the app's brand color. Returns a Drawable, or null if the
     * resource is not valid.
     */
    public static final Drawable getExactColoredDrawable(Context context, int whiteResId)
    {
        final int brand_color_without_alpha = context.getResources().getColor(R.color.brand_color);
        return _isResourceValid(context, whiteResId) ? _getColoredDrawable(context, whiteResId, brand_color_without_alpha) : null;
    }

    public static final Drawable getExactColoredDrawableSecondary(Context context, int whiteResId)
    {
        final int brand_color_without_alpha = context.getResources().getColor(R.color.secondary_brand_color);
        return _isResourceValid(context, whiteResId) ? _getColoredDrawable(context, whiteResId, brand_color_without_alpha) : null;
    }

    public static final Drawable getColoredDrawable(Context context, int whiteResId, int color)
    {
        return _isResourceValid(context, whiteResId) ? _getColoredDrawable(context, whiteResId, color) : null;
    }
}
