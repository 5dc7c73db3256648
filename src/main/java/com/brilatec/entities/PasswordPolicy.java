package com.brilatec.entities;

/**
 * Verification codes and strength levels share int values. PASSWORD_OK and PASSWORD_STRENGTH_NONE
 * are both 0, and codes 1 to 3 overlap strength levels, so a result only makes sense alongside the
 * method that returned it.
 */
public interface PasswordPolicy {

	/**
	 * The password is invalid or an argument is wrong (output of the
	 * verifyPassword method)
	 */
	public static final int PASSWORD_INVALID = -1;

	/**
	 * The password is valid (output of the verifyPassword method)
	 */
	public static final int PASSWORD_OK = 0;

	/**
	 * The password is empty (output of the verifyPassword method)
	 */
	public static final int PASSWORD_EMPTY = 1;

	/**
	 * The password is shorter than the minimum length of the password policy
	 * (output of the verifyPassword method)
	 */
	public static final int PASSWORD_TOO_SHORT = 2;

	/**
	 * The password contains the username (output of the verifyPassword method)
	 */
	public static final int PASSWORD_CONTAINS_USERNAME = 3;

	/**
	 * The password contains the name of the user (output of the verifyPassword
	 * method)
	 */
	public static final int PASSWORD_CONTAINS_REALNAME = 4;

	/**
	 * The password contains the email of the user (output of the
	 * verifyPassword method)
	 */
	public static final int PASSWORD_CONTAINS_EMAIL = 5;

	/**
	 * The characters used in the password don't respect the minimum number of
	 * character classes to respect (output of the verifyPassword method)
	 */
	public static final int PASSWORD_VIOLATES_CHARACTER_CLASS_REQUIREMENTS = 6;

	/**
	 * No strength could be calculated (output of the
	 * calculatePasswordStrength() method)
	 */
	public static final int PASSWORD_STRENGTH_NONE = 0;

	/**
	 * Weak password strength (output of the calculatePasswordStrength() method)
	 */
	public static final int PASSWORD_STRENGTH_WEAK = 1;

	/**
	 * Medium password strength (output of the calculatePasswordStrength()
	 * method)
	 */
	public static final int PASSWORD_STRENGTH_MEDIUM = 2;
	
	/**
	 * Strong password strength (output of the calculatePasswordStrength()
	 * method)
	 */
	public static final int PASSWORD_STRENGTH_STRONG = 3;

	/**
	 * Property keys of the policy data. The strings must match the data exactly, including case.
	 */
	public static final String PASSWORD_POLICY_PROPERTY_MINIMUM_LENGTH = "minimumLength";
	public static final String PASSWORD_POLICY_PROPERTY_REQUIRED_NUMBER_OF_CHARACTER_CLASSES = "requiredNumberOfCharacterClasses";
	/**
	 * The supported classes are one string, as getSupportedCharacterClasses returns them.
	 */
	public static final String PASSWORD_POLICY_PROPERTY_SUPPORTED_CHARACTER_CLASSES = "supportedCharacterClasses";
	/**
	 * No getter in this interface exposes the rules entry.
	 */
	public static final String PASSWORD_POLICY_PROPERTY_RULES = "rules";

	/**
	 * The minimum length specified by the password-policy response
	 */
	public int getMinimumLength();

	/**
	 * @return The required number of character class to use in order for a
	 *         password to be valid.
	 */
	public int getRequiredNumberOfCharacterClasses();

	/**
	 * @return The character classes to use in order for a password to be valid.
	 */
	public String getSupportedCharacterClasses();

	/**
	 * Verifies a password against the policy and returns one of the
	 * verification result constants of this interface.
	 * 
	 * @param password
	 *            : the string to be evaluated as a password
	 */
	public int verifyPassword(String password, String userName, String realUserName, String userEmail, String confirmation);

	/**
	 * @param password
	 *            : the string to be evaluated as a password
	 * @return PASSWORD_OK,PASSWORD_INVALID or one of the PASSWORD_STRENGTH
	 *         values.
	 */
	public int calculatePasswordStrength(String password);
}
