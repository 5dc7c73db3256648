/*
 * Reads and writes a user's name, postal address and yes/no flags in a string-keyed settings map,
 * each under its own fixed key constant. Getters return null when the map is null or the key is
 * absent, and setters do nothing on a null map. Flag checks accept only the exact text "true",
 * which the lowercasing setters produce from any casing. The completeness check combines the
 * getters.
 */
package com.brilatec.connector.impl;

import java.util.Map;

public class TxtrUserUtils {

	/**
	 * Key constants: the getters, setters and checks all read and write only through these, so
	 * renaming one orphans values stored under the old key.
	 */
	public static final String FIRST_NAME = "com.bookpac.user.settings.shop.firstname";

	public static final String LAST_NAME = "com.bookpac.user.settings.shop.lastname";

	public static final String EMAIL_NEWSLETTER_MESSAGING_PROPERTY = "com.bookpac.user.settings.messaging.getEmail.newsletter";

    public static final String RESERVATION_EMAIL_CREATED ="com.bookpac.user.settings.messaging.getEmail.reservation-created-email";

	public static final String VALID_ADDRESS = "com.bookpac.user.settings.shop.address.valid";

	public static final String ADDRESS_1 = "com.bookpac.user.settings.shop.address1";

	public static final String ADDRESS_2 = "com.bookpac.user.settings.shop.address2";

	public static final String ZIP = "com.bookpac.user.settings.shop.zipcode";

	public static final String LOCATION = "com.bookpac.user.settings.shop.location";

	public static final String STATE = "com.bookpac.user.settings.shop.state";

	public static final String COUNTRY = "com.bookpac.user.settings.shop.country";

	public static final String VENDORID_ACCOUNT = "com.bookpac.user.vendorid";

	/**
	 * Same pattern for each getter below: a null map and a missing key both give null, so callers
	 * cannot tell them apart.
	 */
	public static String getFirstName(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(FIRST_NAME);
	}

	public static String getLastName(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(LAST_NAME);
	}

	public static String getAddress1(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(ADDRESS_1);
	}

	public static String getAddress2(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(ADDRESS_2);
	}

	public static String getZipCode(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(ZIP);
	}

	public static String getCity(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(LOCATION);
	}

	public static String getState(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(STATE);
	}

	public static String getCountry(Map<String, String> txtuserSettings) {
		return txtuserSettings == null ? null : txtuserSettings.get(COUNTRY);
	}

	/**
	 * The comparison is case-sensitive, so a value put directly as "TRUE" reads false, while the
	 * same text passed through setVendorIdInfo is stored as "true" and reads true.
	 */
	public static boolean isVendorIdAccount(Map<String, String> txtuserSettings) {
		boolean res = false;
		if (txtuserSettings != null) {
			String infoSetting = txtuserSettings.get(VENDORID_ACCOUNT);
			if (infoSetting != null && infoSetting.equals("true")) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * State and country are not checked, and empty strings count as present because only null is
	 * tested.
	 */
	public static boolean isBillingAddressComplete(Map<String, String> txtuserSettings) {
		boolean res = false;
		if (txtuserSettings != null) {
			// One address line is enough, so first "A", last "B", address2 "X", city "C" and zip
			// "1" with no address1 gives true, but the same settings without zip give false.
			res = getFirstName(txtuserSettings) != null && getLastName(txtuserSettings) != null && (getAddress1(txtuserSettings) != null || getAddress2(txtuserSettings) != null) && getCity(txtuserSettings) != null && getZipCode(txtuserSettings) != null;
		}
		return res;
	}

    /**
     * Same exact-"true" rule as isVendorIdAccount, applied to the reservation-created email key.
     */
    public static boolean isReservationCreatedEmailPropertySet(Map<String, String> txtuserSettings) {
        boolean res = false;
        if (txtuserSettings != null) {
            String infoSetting = txtuserSettings.get(RESERVATION_EMAIL_CREATED);
            if (infoSetting != null && infoSetting.equals("true")) {
                res = true;
            }
        }
        return res;
    }

	/**
	 * Reads only the stored validity flag and does not check the address fields themselves, so it
	 * can disagree with isBillingAddressComplete.
	 */
	public static boolean isBillingAddressValid(Map<String, String> txtuserSettings) {
		boolean res = false;
		if (txtuserSettings != null) {
			String infoSetting = txtuserSettings.get(VALID_ADDRESS);
			if (infoSetting != null && infoSetting.equals("true")) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * The plain setters here and below store the value unchanged and overwrite any earlier value
	 * under the same key.
	 */
	public static void setFirstName(Map<String, String> txtuserSettings, String firstname) {
		if (txtuserSettings != null) {
			txtuserSettings.put(FIRST_NAME, firstname);
		}
	}

	public static void setLastName(Map<String, String> txtuserSettings, String lastname) {
		if (txtuserSettings != null) {
			txtuserSettings.put(LAST_NAME, lastname);
		}
	}

	public static void setAddress1(Map<String, String> txtuserSettings, String address1) {
		if (txtuserSettings != null) {
			txtuserSettings.put(ADDRESS_1, address1);
		}
	}

	public static void setAddress2(Map<String, String> txtuserSettings, String address2) {
		if (txtuserSettings != null) {
			txtuserSettings.put(ADDRESS_2, address2);
		}
	}

	public static void setCity(Map<String, String> txtuserSettings, String city) {
		if (txtuserSettings != null) {
			txtuserSettings.put(LOCATION, city);
		}
	}

	public static void setZipCode(Map<String, String> txtuserSettings, String zipcode) {
		if (txtuserSettings != null) {
			txtuserSettings.put(ZIP, zipcode);
		}
	}

	/**
	 * The country must be non-null when the map is non-null, because toUpperCase is called on it;
	 * "de" is stored as "DE".
	 */
	public static void setCountry(Map<String, String> txtuserSettings, String countryIso2) {
		if (txtuserSettings != null) {
			txtuserSettings.put(COUNTRY, countryIso2.toUpperCase());
		}
	}

	/**
	 * Same non-null requirement as setCountry; the state is stored in upper case.
	 */
	public static void setState(Map<String, String> txtuserSettings, String state) {
		if (txtuserSettings != null) {
			txtuserSettings.put(STATE, state.toUpperCase());
		}
	}

	/**
	 * Lowercasing lets "True" or "TRUE" satisfy the exact "true" test in isVendorIdAccount, and
	 * the value must be non-null.
	 */
	public static void setVendorIdInfo(Map<String, String> txtuserSettings, String vendorId) {
		if (txtuserSettings != null) {
			txtuserSettings.put(VENDORID_ACCOUNT, vendorId.toLowerCase());
		}
	}

	/**
	 * Lowercased for the same reason, so that isBillingAddressValid sees "true".
	 */
	public static void setBillingAddressValidityInfo(Map<String, String> txtuserSettings, String validity) {
		if (txtuserSettings != null) {
			txtuserSettings.put(VALID_ADDRESS, validity.toLowerCase());
		}
	}

    /**
     * Lowercased so that isReservationCreatedEmailPropertySet matches, and a null value with a
     * non-null map throws.
     */
    public static void setReservationCreatedEmailProperty(Map<String, String> txtuserSettings, String reservationCreatedEmail) {
        if (txtuserSettings != null) {
            txtuserSettings.put(RESERVATION_EMAIL_CREATED, reservationCreatedEmail.toLowerCase());
        }
    }
}
