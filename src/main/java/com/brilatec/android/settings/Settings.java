/*
 * Reads and writes app settings in one SharedPreferences store chosen by preferences(), covering
 * reader appearance, account data, tooltip flags, timestamps and social-login tokens. Some keys
 * are fixed constants, and others are read from string resources in the constructor. The protected
 * typed helpers write through SharedPreferencesCompat.apply and are shared with subclasses such as
 * AppRatingSettings, while most public setters commit their own editor directly. getInstance keeps
 * one lazily created instance and removes obsolete keys on every call.
 */
package com.brilatec.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.renderer.FontSize;
import com.brilatec.android.renderer.ScreenRotation;
import com.brilatec.android.utils.SharedPreferencesCompat;
import com.brilatec.entities.UserNature;
import com.brilatec.entities.generic.DefaultPasswordPolicy;
import com.brilatec.entities.utils.Sort;

import de.sellero.android.util.view.ViewUtils;

import org.apache.commons.lang.StringUtils;

public class Settings {

	private static final String KEY_PASSWORD_EXPIRATION_LAST_SHOWN = "keyPasswordExpirationLastShown";

	/**
	 * Shared instance created by getInstance; AppRatingSettings keeps its own separate instance.
	 */
	private static Settings instance;

	private static final String KEY_USERNATURE_NAME = "keyUserNatureName";
	private static final String KEY_USERNATURE_COUNTRY = "keyUserNatureCountry";
	private static final String KEY_USERNATURE_SHOP_URL = "keyUserNatureShopUrl";
	private static final String KEY_USERNATURE_VENDORID_ENABLED = "keyUserNatureVendorIdEnabled";
	private static final String KEY_PRESELECTED_USERNATURE_NAME = "keyPreselectedUserNatureName";
	private static final String KEY_USERNATURE_ATTEMPS_BEFORE_LOCKOUT = "keyUserNatureloginAttemptsBeforeLockout";
	private static final String KEY_USERNATURE_LOCKOUT_PERIOD = "keyUserNaturelockoutPeriodMinutes";
    public static final String KEY_DISPLAY_EMAIL_CONFIRMATION = "display_email_confirmation_dialogs";

    public static final String KEY_TIME_OF_LAST_APP_CRASH = "time_of_last_app_crash";

    public static final String KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_LOGGED_IN = "keyShowToolTipOverlayLibraryLoggedIn";
    public static final String KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_NOT_LOGGED_IN = "keyShowToolTipOverlayLibraryNotLoggedIn";
    public static final String KEY_SHOW_TOOLTIP_OVERLAY_READER = "keyShowToolTipOverlayReader";
    private static final String KEY_OPEN_APP_COUNT = "keyOpenAppCount";

	private static final String KEY_SHOW_DAILY_TOOLTIP = "keyShowDailyToolTip";
    private static final String KEY_SORTID = "keySettingsSortId";
	private static final String KEY_ACTIVATE_DATAUSAGE = "keyActivateDataUsage";
    private static final String KEY_USER_INBOX_ID = "keyUserInboxId";
    private static final String KEY_ZOOMSTATE = "keyZoomState";
    private static final String KEY_TOOLTIP_POSITION = "keyToolTipPosition";
	/**
	 * Resource-derived keys such as this one stay null if the constructor gets a null context.
	 */
	private String keyScreenRotation;
	private static final String KEY_FACEBOOK_TOKEN = "access_token";
	private static final String KEY_FACEBOOK_EXPIRES = "access_expires";
	private static final String KEY_FACEBOOK_USERID = "access_userid";
	private static final String KEY_FACEBOOK_USERNAME = "access_username";
	private static final String KEY_STOREDAPPVERSION = "storedAppVersion";
	private String keyNightMode;

	private String keyRotationLock;
	private String keyDisplayTimeout;
	/**
	 * Unlike the other instance keys, this one is a fixed literal and is not read from resources.
	 */
	private String keyProvisioningDone = "keyProvisioningDone";
	private String keySignupWithEmailEnabled;

	private String keyFontSize;
	private String keyMargin;

	private String keyAffiliateID;
	private String keyResourceVersion;

	/**
	 * Holds only the editor from the latest typed-helper call; each helper takes a fresh one
	 * before writing.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Keys that cleanup removes on every getInstance call.
	 */
	private static final String[] PREVIOUSLY_USED_KEYS = {"keySettingsRecentSortId", "provisioning.done"};

	protected Context context;

	//Singleton
	public synchronized static Settings getInstance(Context context) {
		// The first caller's context is kept for the life of the instance, and later contexts are
		// ignored.
		if (Settings.instance == null) {
			Settings.instance = new Settings(context);
		}
		// Runs on every call, not only on creation, so each getInstance commits one removal per
		// obsolete key.
		instance.cleanup();
		return Settings.instance;
	}

	//Constructor
	protected Settings(Context context) {
		this.context = context;
		// With a null context the resource keys stay unset, and preferences() still uses the
		// context for every later read or write.
		if(context != null) {
			this.keyFontSize = context.getString(R.string.keySettingsAppearanceFontSize);
			this.keyMargin = context.getString(R.string.keySettingsAppearanceMargin);
			this.keyScreenRotation = context.getString(R.string.keySettingsAppearanceScreenRotation);
			this.keyNightMode = context.getString(R.string.keySettingsAppearanceNightMode);
			this.keyRotationLock = context.getString(R.string.keySettingsAppearanceRotationLock);
			this.keyDisplayTimeout = context.getString(R.string.keySettingsAppearanceDisplayTimeout);
			this.keyAffiliateID = context.getString(R.string.keySettingsMoreAffiliateId);
			this.keyResourceVersion = context.getString(R.string.keyResourceVersion);
		}
	}

	//Default Methods
	protected String getString(String stringKey) {
		// The typed getters return fixed defaults for missing keys: null for strings, false for
		// booleans, 1.0 for floats, and 0 for longs and ints unless getInt is given a default.
		return preferences().getString(stringKey, null);
	}
	protected void setString(String key, String content) {
		editor = preferences().edit();
		editor.putString(key, content);
		// Unlike the public setters that call commit, the typed setters hand the editor to
		// SharedPreferencesCompat.apply.
		SharedPreferencesCompat.apply(editor);
	}

	protected boolean getBoolean(String boolKey) {
		return preferences().getBoolean(boolKey, false);
	}
	protected void setBoolean(String key, boolean bool) {
		editor = preferences().edit();
		editor.putBoolean(key, bool);
		SharedPreferencesCompat.apply(editor);
	}

	protected float getFloat(String key) {
		return preferences().getFloat(key, 1.0f);
	}
	protected void setFloat(String key, float value) {
		editor = preferences().edit();
		editor.putFloat(key, value);
		SharedPreferencesCompat.apply(editor);
	}
	
	protected long getLong(String key) {
		return preferences().getLong(key, 0);
	}
	protected void setLong(String key, long value) {
		editor = preferences().edit();
		editor.putLong(key, value);
		SharedPreferencesCompat.apply(editor);
	}
	
	protected int getInt(String key) {
	    return preferences().getInt(key, 0);
	}
	
	protected int getInt(String key, int defaultValue) {
	    return preferences().getInt(key, defaultValue);
	}
	
	protected void setInt(String key, int value) {
	    editor = preferences().edit();
	    editor.putInt(key, value);
	    SharedPreferencesCompat.apply(editor);
	}

    public String getUserInboxId() {
        return preferences().getString(KEY_USER_INBOX_ID, null);
    }

    public void setUserInboxId(String inboxId) {
        // StringUtils.isBlank treats null, empty and whitespace-only strings as blank, so any of
        // these removes the key instead of storing it.
        if (StringUtils.isBlank(inboxId)) {
            preferences().edit().remove(KEY_USER_INBOX_ID).commit();
        } else {
            preferences().edit().putString(KEY_USER_INBOX_ID, inboxId).commit();
        }
    }

    public boolean isProvisioningDone() {
		return preferences().getBoolean(keyProvisioningDone, false);
	}

	public void setProvisioningDone() {
		// Only ever stores true; clearing the flag needs remove with the same key.
		preferences().edit().putBoolean(keyProvisioningDone, true).commit();
	}

	public UserNature getUserNature() {
		final String userNatureName = preferences().getString(KEY_USERNATURE_NAME, null);
		final String userNatureCountry = preferences().getString(KEY_USERNATURE_COUNTRY, null);
		final String shopUrl = preferences().getString(KEY_USERNATURE_SHOP_URL, null);
		final boolean vendorIdEnabled = preferences().getBoolean(KEY_USERNATURE_VENDORID_ENABLED, false);
		final String loginAttemptsBeforeLockout = preferences().getString(KEY_USERNATURE_ATTEMPS_BEFORE_LOCKOUT, null);
		final String lockoutPeriodMinutes = preferences().getString(KEY_USERNATURE_LOCKOUT_PERIOD, null);

		// Both name and country must be stored, or the result is null. The returned object holds
		// the values read at this moment, so later writes are not reflected in it, and its
		// password policy is always null.
		return userNatureName != null && userNatureCountry != null ? new UserNature() {

			@Override
			public String getName() {
				return userNatureName;
			}

			@Override
			public String getCountryCode() {
				return userNatureCountry;
			}

			@Override
			public String getShopUrl() {
				return shopUrl;
			}

			@Override
			public boolean isVendorIdEnabled() {
				return vendorIdEnabled;
			}

			@Override
			public String getAttempsBeforeLockout() {
				return loginAttemptsBeforeLockout;
			}

			@Override
			public String getLockoutPeriodMinutes() {
				return lockoutPeriodMinutes;
			}

            @Override
            public DefaultPasswordPolicy getPasswordPolicy() {
                return null;
            }
		} : null;
	}

	public String getPreselectedUserNature() {
		return preferences().getString(KEY_PRESELECTED_USERNATURE_NAME, null);
	}

	public void setPreselectedUserNature(String userNature) {
		if (StringUtils.isBlank(userNature)) {
			preferences().edit().remove(KEY_PRESELECTED_USERNATURE_NAME).commit();
		} else {
			preferences().edit().putString(KEY_PRESELECTED_USERNATURE_NAME, userNature).commit();
		}
	}

	public void setUserNature(UserNature userNature) {
		// Removes all six user-nature keys in one commit; the preselected user nature is left
		// unchanged.
		if (userNature == null) {
			preferences().edit()
			.remove(KEY_USERNATURE_NAME)
			.remove(KEY_USERNATURE_COUNTRY)
			.remove(KEY_USERNATURE_SHOP_URL)
			.remove(KEY_USERNATURE_VENDORID_ENABLED)
			.remove(KEY_USERNATURE_ATTEMPS_BEFORE_LOCKOUT)
			.remove(KEY_USERNATURE_LOCKOUT_PERIOD)
			.commit();
		} else {
			AppConfig appConfig = new AppConfig(context);
			// Vendor ID support is stored as enabled only if both the app configuration and the
			// user nature allow it; for example, config true and nature false stores false.
			boolean vendorIdEnabledCombinedValue = appConfig.isVendorIdEnabled() && userNature.isVendorIdEnabled();
			preferences().edit()
			.putString(KEY_USERNATURE_NAME, userNature.getName())
			.putString(KEY_USERNATURE_COUNTRY, userNature.getCountryCode())
			.putString(KEY_USERNATURE_SHOP_URL, userNature.getShopUrl())
			.putBoolean(KEY_USERNATURE_VENDORID_ENABLED, vendorIdEnabledCombinedValue)
			.putString(KEY_USERNATURE_ATTEMPS_BEFORE_LOCKOUT, userNature.getAttempsBeforeLockout())
			.putString(KEY_USERNATURE_LOCKOUT_PERIOD, userNature.getLockoutPeriodMinutes())
			.commit();
		}
	}

	protected float getZoomState() {
		// An unset zoom reads as 1.
		return preferences().getFloat(KEY_ZOOMSTATE, 1f);
	}

	protected void setZoomState(float state) {
		preferences().edit().putFloat(KEY_ZOOMSTATE, state).commit();
	}


	//FontSize
	public FontSize getFontSize() {
		String fontSizeName = preferences().getString(keyFontSize, null);
		// A stored name that is not a FontSize constant is treated like a missing one. The
		// fallback is xsmall when ViewUtils.getDeviceCategory returns 0, and medium otherwise.
		return (fontSizeName!=null) && (contains(FontSize.values(), fontSizeName)) ? FontSize.valueOf(fontSizeName) : (ViewUtils.getDeviceCategory(context) == 0 ? FontSize.xsmall : FontSize.medium);
	}

	public void setFontSize(FontSize fontSize) {
		// Null is rejected rather than clearing the stored size.
		if (fontSize == null) {
			throw new IllegalArgumentException("fontSize was null");
		} else {
			preferences().edit().putString(keyFontSize, fontSize.name()).commit();
		}
	}

	//Margin
	public int getMargin() {
		return preferences().getInt(keyMargin, 0);
	}

	public void setMargin(int margin) {
		preferences().edit().putInt(keyMargin, margin).commit();
	}


	//ScreenRotation
	public ScreenRotation getScreenRotation() {
		// The fallback name comes from a resource string; a stored or default name that is not a
		// ScreenRotation constant yields sensor.
		String policy = preferences().getString(keyScreenRotation, context.getString(R.string.enumSettingsAppearanceScreenRotationDefault));
		return contains(ScreenRotation.values(), policy) ? ScreenRotation.valueOf(policy) : ScreenRotation.sensor;
	}

	public void setScreenRotation(ScreenRotation rotation) {
		if (rotation == null) {
			throw new IllegalArgumentException("rotation was null");
		} else {
			preferences().edit().putString(keyScreenRotation, rotation.name()).commit();
		}
	}

	//NightMode
	public boolean isNightMode() {
		return preferences().getBoolean(keyNightMode, false);
	}

	public void setNightMode(boolean nightMode) {
		preferences().edit().putBoolean(keyNightMode, nightMode).commit();
	}

	public void setRotationLockOrientationValue(int lockSrceenOrientation) {
		preferences().edit().putInt(keyRotationLock, lockSrceenOrientation).commit();
		preferences().getInt(keyRotationLock, -1);
	}
	public int getRotationLockOrientationValue(){
		// Returns -1 when no lock value has been stored.
		return preferences().getInt(keyRotationLock, -1);
	}

	//UseDisplayTimeOut
	public boolean isDisplayTimeout() {
		return preferences().getBoolean(keyDisplayTimeout, false);
	}

	public void setDisplayTimeout(boolean displayTimeout) {
		preferences().edit().putBoolean(keyDisplayTimeout, displayTimeout).commit();
	}

	//UseSDCard
	public boolean isUseSdCard() {
		// The key is read from a resource on every call, and an unset value reads as true.
		return preferences().getBoolean(context.getString(R.string.keySettingsMoreUseSdCard), true);
	}

	public void setUseSdCard(boolean useSdCard) {
		preferences().edit().putBoolean(context.getString(R.string.keySettingsMoreUseSdCard), useSdCard).commit();
	}

	//AffiliateId
	public String getAffiliateId() {
		return preferences().getString(keyAffiliateID, null);
	}

	public Sort.Criteria getLastSortedBy() {
		// Defaults to TITLE when unset. Enum.valueOf throws IllegalArgumentException if the stored
		// text is not a Criteria name, because no contains check is made here.
		return Sort.Criteria.valueOf(preferences().getString(KEY_SORTID, Sort.Criteria.TITLE.name()));
	}

	public void setLastSortedBy(Sort.Criteria criterion) {
		// criterion must be non-null, since its name() is what gets stored.
		preferences().edit().putString(KEY_SORTID, criterion.name()).commit();
	}

	// ResourceVersion
	public int getResourceVersion() {
		// Returns -1 when no resource version has been stored.
		return preferences().getInt(keyResourceVersion, -1);
	}

	public void setResourceVersion(int resourceVersion) {
		preferences().edit().putInt(keyResourceVersion, resourceVersion).commit();
	}

    public boolean getShowDailyToolTip() {
        return preferences().getBoolean(KEY_SHOW_DAILY_TOOLTIP, false);
    }

    public void setShowDailyToolTip(boolean value) {
        preferences().edit().putBoolean(KEY_SHOW_DAILY_TOOLTIP, value).commit();
    }

    public boolean getShowToolTipOverlay() {
        // True when the reader overlay flag is set and at least one library flag is set, so the
        // value setShowToolTipOverlay stored reads back.
        return  (getShowToolTipOverlayLibraryNotLoggedIn() && getShowToolTipOverlayReader())
                || (getShowToolTipOverlayLibraryLoggedIn() && getShowToolTipOverlayReader());
    }

    /**
     * Sets all three overlay flags to the same value, each in its own commit rather than through
     * one shared editor.
     */
    public void setShowToolTipOverlay(boolean value) {
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_NOT_LOGGED_IN, value).commit();
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_LOGGED_IN, value).commit();
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_READER, value).commit();
    }

    public boolean getShowToolTipOverlayLibraryNotLoggedIn() {
        // All three overlay flags read as true until a setter stores false.
        return preferences().getBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_NOT_LOGGED_IN, true);
    }

    public void setShowToolTipOverlayLibraryNotLoggedIn(boolean value) {
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_NOT_LOGGED_IN, value).commit();
    }

    public boolean getShowToolTipOverlayLibraryLoggedIn() {
        return preferences().getBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_LOGGED_IN, true);
    }

    public void setShowToolTipOverlayLibraryLoggedIn(boolean value) {
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_LIBRARY_LOGGED_IN, value).commit();
    }

    public boolean getShowToolTipOverlayReader() {
        return preferences().getBoolean(KEY_SHOW_TOOLTIP_OVERLAY_READER, true);
    }

    public void setShowToolTipOverlayReader(boolean value) {
        preferences().edit().putBoolean(KEY_SHOW_TOOLTIP_OVERLAY_READER, value).commit();
    }

	public boolean getActivateDataUsage() {
		return preferences().getBoolean(KEY_ACTIVATE_DATAUSAGE, true);
	}

	public void setActivateDataUsage(boolean value) {
		preferences().edit().putBoolean(KEY_ACTIVATE_DATAUSAGE, value).commit();
	}

    public int getToolTipPosition() {
        return preferences().getInt(KEY_TOOLTIP_POSITION, 0);
    }

    public void setToolTipPosition(int value) {
        preferences().edit().putInt(KEY_TOOLTIP_POSITION, value).commit();
    }

    public int getOpenAppCount() {
        // Reads as 1 when never stored, not 0.
        return preferences().getInt(KEY_OPEN_APP_COUNT, 1);
    }

    public void setOpenAppCount(int value) {
        preferences().edit().putInt(KEY_OPEN_APP_COUNT, value).commit();
    }

	//Preferences-Helper -----------------------------------------------------------------------------------------------------

	private SharedPreferences preferences() {
		// Resolved on every call: a non-empty TxtrApplication.DEFAULT_PREFERENCES names a private
		// preferences file, and otherwise the context's default shared preferences are used.
		return TxtrApplication.DEFAULT_PREFERENCES != null && TxtrApplication.DEFAULT_PREFERENCES.length() > 0 ? context.getSharedPreferences(TxtrApplication.DEFAULT_PREFERENCES, Context.MODE_PRIVATE) : PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void cleanup() {
		for (String obsoleteKey : PREVIOUSLY_USED_KEYS) {
			// One commit per key; removing a key that is absent leaves the store unchanged.
			preferences().edit().remove(obsoleteKey).commit();
		}
	}

	//Methods ----------------------------------------------------------------------------------------------------------------

	protected static boolean contains(Enum<?>[] values, String enumName) {
		// Matches the exact, case-sensitive constant name; a null enumName matches nothing.
		for (Enum<?> value : values) if (value.name().equals(enumName)) return true;
		return false;
	}

	public String getFacebookAccessToken() {
		// The token accessors go through the typed helpers, so missing values read as null or 0.
		return this.getString(KEY_FACEBOOK_TOKEN);
	}
	
	public void setFacebookAccessToken(final String token) {
		this.setString(KEY_FACEBOOK_TOKEN, token);
	}
	
	public long getFacebookAccessExpires() {
		return this.getLong(KEY_FACEBOOK_EXPIRES);
	}
	
	public void setFacebookAccessExpires(final long expires) {
		this.setLong(KEY_FACEBOOK_EXPIRES, expires);
	}
	
	public String getFacebookUserID() {
		return this.getString(KEY_FACEBOOK_USERID);
	}
	
	public void setFacebookUserID(final String userID) {
		this.setString(KEY_FACEBOOK_USERID, userID);
	}
	
	public String getFacebookUserName() {
		return this.getString(KEY_FACEBOOK_USERNAME);
	}
	
	public void setFacebookUserName(final String userName) {
		this.setString(KEY_FACEBOOK_USERNAME, userName);
	}
	
	public int  getStoredAppVersion() {
		return this.getInt(KEY_STOREDAPPVERSION);
	}
	
	public void setStoredAppVersion(int firstLaunch) {
		// Stored through setInt, so an unset version reads back as 0.
		this.setInt(KEY_STOREDAPPVERSION, firstLaunch);
	}

	public boolean isSignupWithEmailEnabled() {
		return preferences().getBoolean(keySignupWithEmailEnabled, false);
	}

	public void setSignupWithEmailEnabled() {
		preferences().edit().putBoolean(keySignupWithEmailEnabled, true).commit();
	}

	/**
	 * Removes any key, including resource-derived ones, with an immediate commit.
	 */
	public void remove(String key) {
		preferences().edit().remove(key).commit();
	}

	public void setPasswordExpirationLastShown(long passwordExpirationLastShown) {
		setLong(KEY_PASSWORD_EXPIRATION_LAST_SHOWN, passwordExpirationLastShown);
	}

	public long getPasswordExpirationLastShown() {
		return getLong(KEY_PASSWORD_EXPIRATION_LAST_SHOWN);
	}

    public void updateEmailConfirmationNextShown(long milliseconds) {
        // Stores an absolute time: with now at 1000 ms and 500 ms passed in, 1500 is saved.
        long currentTime = System.currentTimeMillis();
        setEmailConfirmationNextShown(currentTime + milliseconds);
    }

    public void setEmailConfirmationNextShown(long displayEmailConfirmation) {
        setLong(KEY_DISPLAY_EMAIL_CONFIRMATION, displayEmailConfirmation);
    }

    public long getEmailConfirmationNextShown() {
        // Reads 0 when never set, which is earlier than any current time.
        return getLong(KEY_DISPLAY_EMAIL_CONFIRMATION);
    }

    public long getTimeOfLastAppCrash() {
        // Returns 0 when no crash time has been stored.
        return getLong(KEY_TIME_OF_LAST_APP_CRASH);
    }

    public void setTimeOfLastAppCrash(long time) {
        setLong(KEY_TIME_OF_LAST_APP_CRASH, time);
    }
}
