package com.brilatec.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.akquinet.android.androlog.Log;

/**
 * Utility to provide detailed device information
 */
public class DeviceInfo
{
    public static final String EMULATOR_DEVICE_ID = "0000000000";

    public static final int IS_SMALL_MOBILE = 0;
    public static final int IS_MOBILE = 1;
    public static final int IS_SMALL_TABLET = 2;
    public static final int IS_LARGE_TABLET = 3;


    /**
     * Maps the screen-size bucket to one of the IS_* constants. On API levels 11 to 14 every
     * device counts as a tablet. On all other levels phones are told apart by size as well.
     */
    public static int getDeviceCategory(Context context)
    {
        int ret = 0;
        Configuration configuration = context.getResources().getConfiguration();
        // HONEYCOMB is inclusive and ICE_CREAM_SANDWICH_MR1 is exclusive. Within that range the
        // only split is xlarge versus everything else.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            // The mask strips the non-size bits of screenLayout. Only a size above LARGE, that is
            // XLARGE, passes.
            if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                Log.i("THIS IS A LARGE SCREEN TABLET");
                ret = IS_LARGE_TABLET;
            }
            else
            {
                Log.i("THIS IS A SMALL SCREEN TABLET");
                ret = IS_SMALL_TABLET;
            }
        }
        else
        {
            // Outside that API range: xlarge gives a large tablet, large a small tablet, small a
            // small mobile, and anything else a mobile.
            if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                Log.i("THIS IS A LARGE SCREEN TABLET");
                ret = IS_LARGE_TABLET;
            }
            else if((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                Log.i("THIS IS A SMALL SCREEN TABLET");
                ret = IS_SMALL_TABLET;
            }
            else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            {
                Log.i("THIS IS A SMALL SCREEN MOBILE");
                ret = IS_SMALL_MOBILE;
            }
            else
            {
                // Normal and undefined sizes both end up here.
                Log.i("THIS IS A MOBILE");
                ret = IS_MOBILE;
            }
        }
        return ret;
    }
    
    /**
     * Read device id.
     *
     * @param context the context
     * @return the device id, or {@link #EMULATOR_DEVICE_ID} if none is available
     */
    public static String getDeviceId(Context context)
    {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = tel.getDeviceId();
        // A null id is replaced, so callers never receive null from this method.
        if (result == null)
        {
            result = EMULATOR_DEVICE_ID;
        }
        return result;
    }

    
    /**
     * Returns the manufacturer name of the device we are running on.
     * 
     * @return The manufacturer name of the device.
     */
    public static String getDeviceManufacturer()
    {
        String result = Build.MANUFACTURER;
        // Null becomes an empty string so that getFullDeviceName never prints "null".
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    /**
     * Returns the device name/model of the device we are running on. Will return Build.MODEl if set otherwise
     * Build.Device or "android".
     * 
     * @return The device name/model of the device.
     */
    public static String getDeviceName()
    {
        String result = Build.MODEL;
        if (result == null)
        {
            // Falls back to DEVICE, then to "android", so the result is never null.
            result = Build.DEVICE;
        }
        if (result == null)
        {
            result = "android";
        }
        return result;
    }

    /**
     * Returns the device brand of the device we are running on.
     * 
     * @return The device brand of the device.
     */
    public static String getDeviceBrand()
    {
        String result = Build.BRAND;
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    /**
     * Returns a full qualified device name of the device we are running on by appending the manufacturer, the
     * device name and the brand
     * 
     * @return The full qualified device name of the device.
     */
    public static String getFullDeviceName()
    {
        // trim drops the spaces left around an empty manufacturer or brand. For example "" + " " +
        // "Nexus" + " " + "" gives "Nexus". An inner double space is kept.
        return (getDeviceManufacturer() + " " + getDeviceName() + " " + getDeviceBrand()).trim();
    }

    /**
     * Returns a string with all information that could be retrieved with the android.os.Build object.
     * 
     * @return string with all information that could be retrieved with android.os.Build.
     */
    public static String getFullDeviceInfoString()
    {
        // Fields are appended without null checks, so a null field prints as "null". Every line
        // ends with the separator, so the text ends with a newline.
        String returnString = "";
        String separator = "\n";

        returnString += "BOARD: " + Build.BOARD + separator;
        returnString += "BRAND: " + Build.BRAND + separator;
        returnString += "CPU_ABI: " + Build.CPU_ABI + separator;
        returnString += "DEVICE: " + Build.DEVICE + separator;
        returnString += "DISPLAY: " + Build.DISPLAY + separator;
        returnString += "FINGERPRINT: " + Build.FINGERPRINT + separator;
        returnString += "HOST: " + Build.HOST + separator;
        returnString += "ID: " + Build.ID + separator;
        returnString += "MANUFACTURER: " + Build.MANUFACTURER + separator;
        returnString += "MODEL: " + Build.MODEL + separator;
        returnString += "PRODUCT: " + Build.PRODUCT + separator;
        returnString += "TAGS: " + Build.TAGS + separator;
        // TIME is a long number of milliseconds, printed as a number rather than a date.
        returnString += "TIME: " + Build.TIME + separator;
        returnString += "TYPE: " + Build.TYPE + separator;
        returnString += "USER: " + Build.USER + separator;

        return returnString;
    }
}
