package com.brilatec.android.utils;

import android.content.Context;

import de.sellero.android.util.AssetUtils;

import java.util.Locale;

/**
 * Helps to obtain file prefix (url to branding files) and the urls to every
 * branding file considering the file existence only for current locale. Branding files will be used the
 * specified default locale if branding file does not exist for current locale.
 */
public class BrandingConstants {

    /**
     * The URL scheme under which a WebView reads files from the APK's assets directory.
     */
    public final static String URL_PREFIX = "file:///android_asset/";
    private static final String BRANDING = "branding/";

    private final static String ABOUT = "about.html";
    private final static String EULA = "license.html";
    private final static String HELP = "help.html";
    private final static String HELP_ADOBEID = "help_adobeID.html";
    /**
     * The fragment makes the help page open at its drm anchor.
     */
    private final static String HELPDRM = HELP + "#drm";
    private final static String OSS = "oss-licenses.html";
    private final static String WITHDRAWAL = "withdrawal.html";
    private final static String PRIVACY = "privacy.html";
    private final static String TAC = "tac.html";

    /**
     * The logo paths are asset-relative and carry no locale prefix, unlike the pages resolved by
     * the methods below.
     */
    public final static String LOGO = BRANDING + "logo.png";
    public final static String LOGO_BLACK = BRANDING + "logo_black.png";

    /**
     * Fallback language for every lookup. No existence check is made for it; its assets are taken
     * as present.
     */
    public final static String DEFAULT_LANG = "en";

    /**
     * Returns url base for a file for the specified filename.
     * @param context The application context.
     * @param filepath The absolute filepath of the branding file without local prefix (eg
     *            "about.html").
     * @return The <code>file:///...</code> prefixed url to the passed branding file.
     */
    public static String getBaseUrl(Context context, String filepath) {

        String baseurl;

        // getLanguage gives the bare language code, e.g. "de" for a German locale, without the
        // country part.
        String locale = Locale.getDefault().getLanguage();

        String localeFilepath = locale + "/" + BRANDING + filepath;
        if (AssetUtils.assetExists(context, localeFilepath)) {
            baseurl = URL_PREFIX + (locale + "/" + BRANDING);
        } else {
            String defaultLocaleFilepath = DEFAULT_LANG + "/" + BRANDING;
            baseurl = URL_PREFIX + defaultLocaleFilepath;
        }

        return baseurl;
    }

    /**
     * Returns url of the given branding file relative to the current
     * locale/branding prefix path
     * @param context The application context.
     * @param filepath The absolute file path (without locale/branding prefix) of the file to
     *            return.
     * @return The url to a branding file relative to the current locale and branding directory.
     */
    public static String getAssetUrl(Context context, String filepath) {
        // The result is an asset-relative path without URL_PREFIX, e.g. "de/branding/tac.html" or
        // "en/branding/tac.html".
        String localFilepath = BRANDING + filepath;

        return AssetUtils.assetExists(context, Locale.getDefault().getLanguage() + "/"
                + localFilepath) ? Locale.getDefault().getLanguage() + "/" + localFilepath
                : DEFAULT_LANG + "/" + localFilepath;
    }

    /**
     * @param context the application context.
     * @return The filepath to a branding file relative to the current locale.
     */
    public static String getFilePrefix(Context context) {
        // Unlike the two methods above, the existence check here is on the directory path
        // "xx/branding/", not on a particular file.
        return AssetUtils.assetExists(context, Locale.getDefault().getLanguage() + "/"
                + BRANDING) ? Locale.getDefault().getLanguage() + "/" + BRANDING
                : DEFAULT_LANG + "/" + BRANDING;
    }

    /**
     * @param context
     *            The application context.
     * @return The localized about url.
     */
    public static String getAboutUrl(Context context) {
        return getAssetUrl(context, ABOUT);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized about base path.
     */
    public static String getAboutBaseUrl(Context context) {
        return getBaseUrl(context, ABOUT);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized terms and conditions url.
     */
    public static String getTacUrl(Context context) {
        return getAssetUrl(context, TAC);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized terms and conditions base path.
     */
    public static String getTacBaseUrl(Context context) {
        return getBaseUrl(context, TAC);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized help url.
     */
    public static String getHelpUrl(Context context) {
        return getAssetUrl(context, HELP);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized help base path.
     */
    public static String getHelpBaseUrl(Context context) {
        return getBaseUrl(context, HELP);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized adobeId help url.
     */
    public static String getHelpAdobeIdUrl(Context context) {
        return getAssetUrl(context, HELP_ADOBEID);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized adobeId help base path.
     */
    public static String getHelpAdobeIdBaseUrl(Context context) {
        return getBaseUrl(context, HELP_ADOBEID);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized oss url.
     */
    public static String getOssUrl(Context context) {
        return getAssetUrl(context, OSS);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized oss base path.
     */
    public static String getOssBaseUrl(Context context) {
        return getBaseUrl(context, OSS);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized drm help url.
     */
    public static String getHelpDRMUrl(Context context) {

        return getAssetUrl(context, HELP) + HELPDRM.substring(HELP.length());
    }

    /**
     * @param context
     *            The application context.
     * @return The localized drm help base path.
     */
    public static String getHelpDRMBaseUrl(Context context) {
        return getBaseUrl(context, HELP);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized privacy url.
     */
    public static String getPrivacyUrl(Context context) {
        return getAssetUrl(context, PRIVACY);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized privacy base path.
     */
    public static String getPrivacyBaseUrl(Context context) {
        return getBaseUrl(context, PRIVACY);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized withdrawal url.
     */
    public static String getWithdrawalUrl(Context context) {
        return getAssetUrl(context, WITHDRAWAL);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized withdrawal base path.
     */
    public static String getWithdrawalBaseUrl(Context context) {
        return getBaseUrl(context, WITHDRAWAL);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized eula url.
     */
    public static String getEulaUrl(Context context) {
        return getAssetUrl(context, EULA);
    }

    /**
     * @param context
     *            The application context.
     * @return The localized eula base path.
     */
    public static String getEulaBaseUrl(Context context) {
        return getBaseUrl(context, EULA);
    }

}
