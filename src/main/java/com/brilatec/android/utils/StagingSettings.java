package com.brilatec.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brilatec.android.R;

/**
 * Provides utility functions and response data for staging-related functions
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class StagingSettings
{
    private final static String TAG = StagingSettings.class.getSimpleName();

    private static boolean isStagingEnvironment(Context context)
    {

        // Boolean resource. The environment is fixed by the resource configuration, not chosen at
        // runtime.
        return context.getResources().getBoolean(R.bool.is_staging);
    }

    private static String getCorrectDomain(Context context)
    {
        // Staging builds use the staging server string. All other builds use the production one.
        return isStagingEnvironment(context) ? context.getString(R.string.server_staging) : context.getString(R.string.server_production);
    }

    private static boolean hasDifferentStaging(Context context) {

        return context.getResources().getBoolean(R.bool.has_different_staging_and_production_urls);
    }

    /**
     * The resource is a format string that takes the domain as its only argument. For example
     * "%s/help" with domain "d" gives "d/help". If the id cannot be resolved or formatting throws,
     * the bare domain is returned.
     */
    private static String getPageUrlFromResourceIdForProperEnvironment(Context context, int resourceId)
    {
        String correctDomain = getCorrectDomain(context);
        String finalUrl;
        try
        {
            finalUrl = context.getString(resourceId, correctDomain);
        }
        catch (Exception e)
        {
            Log.w(TAG, e.getMessage());
            finalUrl = correctDomain;
        }

        return finalUrl;
    }

    /**
     * When staging and production URLs differ, the remote resource is formatted with the
     * environment's domain. Otherwise the fixed resource string is returned unchanged for both
     * environments.
     */
    private static String getUrlForNormalOrDifferentStagingBasedOn(Context context, int normalResourceId, int differentStagingResourceId) {
        String correctUrl;
        if( hasDifferentStaging(context) )
            correctUrl = getPageUrlFromResourceIdForProperEnvironment(context, differentStagingResourceId);
        else
            correctUrl = context.getResources().getString(normalResourceId);
        return correctUrl;
    }

    /**
     * Get the help and contact page for the current environment
     * 
     * @return URL of the help and contact page for the current environment
     */
    public static String getHelpAndContactUrl(Context context)
    {
        // Help, terms and privacy are always built from the environment domain, regardless of
        // has_different_staging_and_production_urls.
        return getPageUrlFromResourceIdForProperEnvironment(context, R.string.help_remote);
    }

    /**
     * Get the terms and conditions page for the current environment
     * 
     * @return URL of the terms and conditions page for the current environment
     */
    public static String getTermsAndConditionsUrl(Context context)
    {
        return getPageUrlFromResourceIdForProperEnvironment(context, R.string.terms_remote);
    }

    /**
     * Get the privacy policy page for the current environment
     * 
     * @return URL of the privacy policy page for the current environment
     */
    public static String getPrivacyPolicyUrl(Context context)
    {
        return getPageUrlFromResourceIdForProperEnvironment(context, R.string.privacy_remote);
    }

    /**
     * Get store url for the current environment
     * @return URL of the store page for the current environment
     */
    public static String getStoreUrl(Context context)
    {
        // Store, registration, password recovery and account pages use a fixed URL unless the
        // build says staging and production differ.
        return getUrlForNormalOrDifferentStagingBasedOn(context, R.string.external_store_url, R.string.store_remote);
    }

    /**
     * Get login / registration url for the current environment
     * @return URL of the login / registration page for the current environment
     */
    public static String getExternalRegistrationUrl(Context context)
    {

        return getUrlForNormalOrDifferentStagingBasedOn(context, R.string.settings_userAccount_externalRegistration_link, R.string.registration_remote);
    }

    /**
     * Get the password recovery url for the current environment
     * @return URL of the password recovery page for the current environment
     */

    public static String getExternalPasswordRecoveryUrl(Context context)
    {

        return getUrlForNormalOrDifferentStagingBasedOn(context, R.string.settings_userAccount_externalPasswordRecovery_link, R.string.forgot_password_remote);
    }

    /**
     * Get the profile management url for the current environment
     * @return URL of the account settings page for the current environment
     */
    public static String getExternalManageAccountUrl(Context context)
    {

        return getUrlForNormalOrDifferentStagingBasedOn(context, R.string.settings_externalManageAccountWebPage, R.string.manage_account_remote);
    }

}
