/*
 * Holds one set of settings for a kind of user: name, country code, shop URL, vendor-ID switch,
 * lockout values and a PasswordPolicy. All values are set in the constructor and the getters
 * return them unchanged.
 */
package com.brilatec.entities.generic;

import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.UserNature;

public class DefaultUserNature implements UserNature {

    private final String mName;
    private final String mCountryCode;
    private final String mShopUrl;
    private final boolean mVendorIdEnabled;
    /**
     * The lockout values are kept as strings, with no parsing or range check here; callers must
     * convert them.
     */
    private final String mLoginAttemptsBeforeLockout;
    private final String mLockoutPeriodMinutes;
    /**
     * This field is not final, but no method here reassigns it, and getPasswordPolicy returns this
     * same reference.
     */
    private PasswordPolicy mPasswordPolicy;

    public DefaultUserNature(String name, String countryCode, String shopUrl, boolean vendorIdEnabled,
            String loginAttemptsBeforeLockout, String lockoutPeriodMinutes,
            PasswordPolicy passwordPolicy) {
        mName = name;
        mCountryCode = countryCode;
        mShopUrl = shopUrl;
        mVendorIdEnabled = vendorIdEnabled;
        mLoginAttemptsBeforeLockout = loginAttemptsBeforeLockout;
        mLockoutPeriodMinutes = lockoutPeriodMinutes;
        mPasswordPolicy = passwordPolicy;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getCountryCode() {
        return mCountryCode;

    }

    @Override
    public String getShopUrl() {
        return mShopUrl;
    }

    @Override
    public boolean isVendorIdEnabled() {
        return mVendorIdEnabled;
    }

    @Override
    public PasswordPolicy getPasswordPolicy() {
        return mPasswordPolicy;
    }

    @Override
    public String getAttempsBeforeLockout() {
        return mLoginAttemptsBeforeLockout;
    }

    @Override
    public String getLockoutPeriodMinutes() {
        return mLockoutPeriodMinutes;
    }

    /**
     * Only the name is returned, so two instances with equal names print the same.
     */
    @Override
    public String toString() {
        return mName;
    }

}
