package de.sellero.android.util.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import de.akquinet.android.androlog.Log;

/**
 * Containing static utility methods concerning view issues as resolution, sizes, andos api version etc...
 *
 */
public final class ViewUtils {

    /**
     * Categories are ordered from the smallest screens to the largest, as returned by
     * getDeviceCategory.
     */
    public static final int IS_SMALL_MOBILE = 0;
    public static final int IS_MOBILE = 1;
    public static final int IS_SMALL_TABLET = 2;
    public static final int IS_LARGE_TABLET = 3;


    /**
     * Scales the given value with the display density
     *
     * @param context from which you want to convert
     * @param dip     amount we want to convert
     * @return {@link int} the value scaled by the display density
     */
    public static int pxToDip(Context context, int dip) {
        int pixel;
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float f = metrics.density;
        // dip is scaled by the density, and adding 0.5 before truncating rounds non-negative
        // values to nearest. 10 at density 1.5 gives 15, and 3 at 1.5 gives (int) 5.0 = 5.
        pixel = (int) (dip * f + 0.5f);
        return pixel;
    }

    /**
     * Check if device is tablet or not
     *
     * @param context from where the call comes
     * @return {@link boolean} true if it is tablet, false otherwise
     */
    public static boolean isTablet(Context context) {
        final int deviceCategory = getDeviceCategory(context);
        return deviceCategory == IS_SMALL_TABLET || deviceCategory == IS_LARGE_TABLET;
    }

    /**
     * Check what kind of device the application is running on.
     *
     * @param context from where the call comes
     * @return {@link int} The category of the screen size
     */
    public static int getDeviceCategory(Context context) {
        // Stays IS_LARGE_TABLET when the size bits are above LARGE.
        int category = IS_LARGE_TABLET;
        final Configuration config = context.getResources().getConfiguration();
        // On API 11 to 14 only two outcomes exist. Anything not above LARGE, including normal and
        // small screens, counts as a small tablet.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 15) {
            if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                Log.i("THIS IS A LARGE SCREEN TABLET");
            } else {
                Log.i("THIS IS A SMALL SCREEN TABLET");
                category = IS_SMALL_TABLET;
            }
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Log.i("THIS IS A LARGE SCREEN TABLET");
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Log.i("THIS IS A SMALL SCREEN TABLET");
            category = IS_SMALL_TABLET;
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            Log.i("THIS IS A SMALL SCREEN MOBILE");
            category = IS_SMALL_MOBILE;
        } else {
            Log.i("THIS IS A MOBILE");
            category = IS_MOBILE;
        }
        return category;
    }

}
