/*
 * Read-only view of a user category's settings; the constants are the property key strings for
 * each setting, and the lockout values come back as Strings rather than numbers.
 */
package com.brilatec.entities;

public interface UserNature {
	public static final String USER_NATURE_PROPERTY_NAME = "name";
	public static final String USER_NATURE_PROPERTY_HOME_COUNTRY = "homeCountry";
	public static final String USER_NATURE_PROPERTY_ATTEMPTS_BEFORE_LOCK_OUT = "loginAttemptsBeforeLockout";
	public static final String USER_NATURE_PROPERTY_LOCKOUT_PERIOD_MINUTES = "lockoutPeriodMinutes";
	/**
	 * Key for the nested setting that getPasswordPolicy exposes as a PasswordPolicy object.
	 */
	public static final String USER_NATURE_PROPERTY_PASSWORD_POLICY = "passwordPolicy";
	public static final String USER_NATURE_PROPERTY_AVAILABLE_IN_MULTISTORE = "availableInMultistoreApp";
	public static final String USER_NATURE_PROPERTY_VENDOR_ID_ENABLED = "vendorIdEnabled";
	public static final String USER_NATURE_SHOP_URL = "shopUrl";

	public String getName();

	public String getCountryCode();
	
	public String getShopUrl();

	public String getLockoutPeriodMinutes();

	public String getAttempsBeforeLockout();
	
	public boolean isVendorIdEnabled();
	
	public PasswordPolicy getPasswordPolicy();
}
