package com.brilatec.android.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilatec.android.TxtrApplication;
import com.brilatec.android.settings.Settings;
import com.brilatec.entities.UserNature;

/**
 * Reads login data from the authentication preferences. Stored user names may carry a namespace as
 * "namespace:name".
 */
public class UserServiceUtils {	
    public static final String TOKEN = "token";
    public static final String USER = "user";
    public static final String EMAIL = "email";

    public static final String FACEBOOK = "FACEBOOK";

    /**
     * Get the current token from the authentication preferences.
     *
     * @return The stored token.
     */
    public static String getCurrentToken(final Context ctxt) {
        final SharedPreferences sp = ctxt.getSharedPreferences(TxtrApplication.AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(TOKEN, null);
    }

    /**
     * Get the current username from the authentication preferences.
     *
     * @return Current username.
     */
    public static String getCurrentUser(final Context ctxt) {
        final SharedPreferences sp = ctxt.getSharedPreferences(TxtrApplication.AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(USER, null);
    }

    /**
     * Get the current email address from the authentication preferences.
     *
     * @return Current email.
     */
    public static String getCurrentEmail(final Context ctxt) {
        final SharedPreferences sp = ctxt.getSharedPreferences(TxtrApplication.AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(EMAIL, null);
    }

    public static UserNature getUserNature(final Context ctxt) {
        return Settings.getInstance(ctxt).getUserNature();
    }

    public static boolean isAuthentified(final Context context) {
        // Counts as logged in only when both the user name and the token are stored.
        return getCurrentUser(context) != null && getCurrentToken(context) != null;
    }
    
    /**
     * Get the sanitized user name, i.e. without the namespace
     *
     * @return The sanitized user name
     */
    public static String getUserName(final Context context) {
        String userName;
        final String sanitizedUserName;
        final String namespace;

        userName = UserServiceUtils.getCurrentUser(context);
        sanitizedUserName = UserServiceUtils.getUserNameWithoutSemiColumm(userName);
        namespace = UserServiceUtils.getNameSpace(userName);

        // For the FACEBOOK namespace, the name comes from Settings instead of the stored user
        // name.
        if (namespace != null && namespace.equals(FACEBOOK)) {
            return Settings.getInstance(context).getFacebookUserName();
        } else {
            return sanitizedUserName;
        }
    }

    public static String getUserNameWithoutSemiColumm(String userNameWithSemiColumm) {
        String userName = null;
        if (userNameWithSemiColumm != null) {
            final int index = userNameWithSemiColumm.indexOf(":");
            // Splits at the first colon, only if it is not the last character. "ns:a:b" gives
            // "a:b", "abc:" comes back unchanged, and null gives null.
            if (index >= 0 && index < userNameWithSemiColumm.length() - 1) {
                userName = userNameWithSemiColumm.substring(index + 1);
            } else {
                userName = userNameWithSemiColumm;
            }
        }
        return userName;
    }

    /**
     * Get the namespace of the current user name
     *
     * @return The namespace or null if user name is null or if it doesn't have any namespace (ie no ":" in it)
     */
    public static String getNameSpace(Context context) {
        return getNameSpace(getCurrentUser(context));
    }

    public static String getNameSpace(String userNameWithNamespace) {
        String space = null;

        if (userNameWithNamespace != null) {
            final int index = userNameWithNamespace.indexOf(":");
            // Same rule as the name split: "ns:a" gives "ns", "abc:" and "abc" give null, and a
            // leading colon gives an empty namespace.
            if (index >= 0 && index < userNameWithNamespace.length() - 1) {
                space = userNameWithNamespace.substring(0, index);
            }
        }

        return space;
    }
}
