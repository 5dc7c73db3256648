/*
 * Finds the user's country code in stages. getCurrentCountry first asks the telephony service for
 * the SIM country and then the network country, and only if both give nothing falls back to the
 * network location provider. Results reach the caller both as a return value and through the
 * LocationResult callbacks: gotLocationString for ISO codes and gotLocation for Location fixes.
 * The location fallback is asynchronous: it registers a listener on the main looper and hands over
 * any last known fix at once, so the returned country may still be unset when the method returns.
 */
package com.brilatec.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brilatec.connector.impl.StreamUtils;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility functions for localization
 */
public class LocalizationUtil
{
    public static String getCurrentCountry(Context ctx, LocationResult locationResult)
    {
        Log.d("LocalizationUtil", "Starting country detection...");
        String countryCode = null;
        LocalizationUtil localizationUtil = new LocalizationUtil();
        
        // A fresh instance is needed because getCountryBySim and getCountryByNetworkProvider are
        // instance methods and LocationHelper is an inner class.
        countryCode = localizationUtil.getCountryBySim(ctx, locationResult);
        
        // An empty code is treated like null, so either one triggers the location fallback.
        if(countryCode == null || countryCode.length() == 0)
            countryCode = localizationUtil.getCountryByNetworkProvider(ctx, locationResult);

        return countryCode;
    }

    /*Gets the country from SIM Details*/
    private String getCountryBySim(Context ctx, LocationResult locationResult)
    {
        String countryCode = null;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            // try to get country / location from SIM card
            countryCode = tm.getSimCountryIso();
            // On success the callback is invoked before returning, so the caller learns the code
            // both ways.
            if (countryCode != null && countryCode.length() > 0)
            {
                locationResult.gotLocationString(countryCode);
                Log.d("LocalizationUtil", "Detected country using SIM: " + countryCode);
                return countryCode;
            }

            // try to get country / location from network info
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                return null;

            countryCode = tm.getNetworkCountryIso();
            if (countryCode != null && countryCode.length() > 0)
            {
                locationResult.gotLocationString(countryCode);
                Log.d("LocalizationUtil", "Detected country using country ISO code: " + countryCode);
                return countryCode;
            }
        }

        Log.d("LocalizationUtil", "Detection of country using SIM failed!");
        return null;
    }

    private static String getCountryByIP(Context context)
    {
        String countryCode = null;

        String localIpAddress = getIpAddress(context);

        if (localIpAddress != null)
        {
            String result;
            try
            {
                result = StreamUtils.get("http://www.geoplugin.net/json.gp?ip=" + localIpAddress);
                if (result == null)
                {
                    return countryCode;
                }
            }
            catch (IOException e)
            {
                Log.e(LocalizationUtil.class.getCanonicalName(), e.getMessage(), e);
                return countryCode;
            }

            JSONObject jsonResult;

            try
            {
                jsonResult = new JSONObject(result);
            }
            catch (JSONException e)
            {
                return countryCode;
            }

            JSONObject geoPluginJson = jsonResult.optJSONObject("geoPlugin");
            if (geoPluginJson != null)
            {
                countryCode = geoPluginJson.optString("geoplugin_countryCode");
            }
        }

        return countryCode;
    }

    private static String getIpAddress(Context context)
    {
        try
        {
            Socket socket = new Socket("www.ebookvendor.example", 80);
            InetAddress address = socket.getLocalAddress();
            if (address != null)
            {
                return address.toString();
            }
            
        }
        catch (Exception e)
        {
        }

        return null;
    }
    
    /**
     * Returns locationResult.country as it stands right after listener registration. This class
     * only reads that field, so any value comes from how the given LocationResult handles the
     * synchronous gotLocation call, or was set earlier.
     */
    public String getCountryByNetworkProvider(Context ctx, LocationResult locationResult)
    {
        Log.d("LocalizationUtil", "Starting country detection using network...");
        LocationHelper myLocation = new LocationHelper();
        myLocation.getLocationUsingNetwork(ctx, locationResult);
        
        return locationResult.country;
    }
    
    public class LocationHelper
    {
        LocationManager lm;
        LocationResult locationResult;
        boolean networkEnabled = false;
        Timer timer;
        Handler handler;

        /**
         * Returns false without registering anything when the network provider is disabled or its
         * state can't be read. Otherwise it registers for updates and returns true, even if no
         * last known fix exists.
         */
        public boolean getLocationUsingNetwork(Context context, LocationResult result)
        {
            locationResult = result;
            if (lm == null)
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // exceptions will be thrown if provider is not permitted.
            try
            {
                // If this throws, networkEnabled keeps its false default, or a true value left by
                // an earlier call on the same helper.
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (SecurityException ex)
            {
                Log.d(this, "Permission for NETWORK_PROVIDER is not present!");
            }
            catch (IllegalArgumentException ex)
            {
                Log.e(this, "NETWORK_PROVIDER is null");
            }

            // don't start listeners if no provider is enabled
            if (!networkEnabled)
                return false;

            if (networkEnabled)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork, context.getMainLooper());

            try
            {
                Log.d(this, "Using last known location!");
                Location netLoc = null;

                // The cached fix, if any, is passed to the callback synchronously, before any
                // listener update arrives, so gotLocation may be called twice.
                netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (netLoc != null)
                    result.gotLocation(netLoc);
            }
            catch (SecurityException ex)
            {
                Log.d(this, "Permission for NETWORK_PROVIDER is not present!");
            }
            catch (IllegalArgumentException ex)
            {
                Log.e(this, "NETWORK_PROVIDER is null");
            }
            
            return true;
        }

        LocationListener locationListenerNetwork = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                Log.d(this, "Found location!");
                locationResult.gotLocation(location);
                // Removing the listener after the first fix keeps the provider from running on; lm
                // is the helper's field, which getLocationUsingNetwork set before registering.
                lm.removeUpdates(this);
            }

            public void onProviderDisabled(String provider)
            {
            }

            public void onProviderEnabled(String provider)
            {
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };
    }

    /**
     * Callback target shared by both detection paths: gotLocationString receives ISO country codes
     * from telephony, and gotLocation receives Location fixes from the provider.
     */
    public static abstract class LocationResult {
        public String country;
        public abstract void gotLocationString(String locationString);
        public abstract void gotLocation(Location location);
    };
}
