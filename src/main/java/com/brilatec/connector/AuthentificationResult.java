package com.brilatec.connector;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles results from connector server user authentication requests
 * 
 * 
 */
public class AuthentificationResult {

	/**
	 * Returned if a user account is associated to an LDAP server user entry with identified flag
	 */
	public enum AccountFlag {

		/**
		 * Server-reported account states. UNKNOWN and CARE_REPORTED_LOST are the only two that
		 * make isCritical() true.
		 */
		CHARGE_PRIVILEGES_DENIED,

		RENEWAL_PRIVILEGES_DENIED,

		RECALL_PRIVILEGES_DENIED,

		HOLD_PRIVILEGES_DENIED,

		TOO_MANY_ITEMS_CHARGED,

		TOO_MANY_ITEMS_OVERDUE,

		TOO_MANY_RENEWALS,

		TOO_MANY_CLAIMS_OF_ITEMS_RETURNED,

		TOO_MANY_ITEMS_LOST,

		EXCESSIVE_OUTSTANDING_FINES,

		EXCESSIVE_OUTSTANDING_FEES,

		RECALL_OVERDUE,

		TOO_MANYITEMS_BILLED,

		CARE_REPORTED_LOST,

		UNKNOWN

	}

	/**
	 * Used to check result of user authentication request to remote connector host
	 */
	public enum AuthResultCode {

		/**
		 * SUCCESS_PASSWORD_CHANGE_REQUIRED is a separate value from SUCCESS. A caller that
		 * compares only against SUCCESS treats a login needing a password change as not
		 * successful.
		 */
		FAILURE, SUCCESS, ILS_SERVICE_DOWN, UNEXPECTED_ERROR, AUTHENTICATION_FAILURE, PERMISSION_DENIED, LOCKEDOUT, EMAIL_VERIFICATION_DEADLINE_EXPIRED, PASSWORD_EXPIRED, SUCCESS_PASSWORD_CHANGE_REQUIRED

	}

	/**
	 * ISO-3166 user's locale
	 */
	private final String m_locale;

	/**
	 * Authentication result code
	 */
	private final AuthResultCode m_resultCode;

	/**
	 * User's ID
	 */
	private final long m_userID;

	/**
	 * Applicative user name
	 */
	private final String m_user;

	/**
	 * User's applicative token
	 */
	private final String m_token;

	/**
	 * If a user account is associated to an LDAP server user entry with identified m_flags set
	 */
	private List<AccountFlag> m_flags = new ArrayList<AccountFlag>();

	/**
	 * Current address and address awaiting verification are kept apart and may differ. Both are
	 * stored as given, including null.
	 */
	private final String m_email;

	private final String m_pendingVerificationEmail;

	/**
	 * Public Constructor
	 * 
	 * @param token
	 * @param locale
	 * @param user
	 * @param id
	 * @param resultCode
	 * @param email
	 * @param pendingVerificationEmail
	 */
	public AuthentificationResult(String token, String locale, String user, long id, AuthResultCode resultCode,
			String email, String pendingVerificationEmail) {
		m_token = token;
		m_locale = locale;
		m_user = user;
		m_userID = id;
		m_resultCode = resultCode;
		m_email = email;
		m_pendingVerificationEmail = pendingVerificationEmail;
	}

	/**
	 * @param flag
	 */
	public void addFlag(AccountFlag flag) {
		// No duplicate check, so the same flag can appear twice. hasFlag and isCritical give the
		// same answer either way.
		m_flags.add(flag);
	}

	/**
	 * @return Session user id
	 */
	public long getAuthenticatedUserID() {
		return m_userID;
	}

	/**
	 * @return Session user name
	 */
	public String getAuthenticatedUserName() {
		return m_user;
	}

	/**
	 * @return the m_email
	 */
	public String getEmail() {
		return m_email;
	}

	/**
	 * @return Locale name with ISO-3166 format
	 */
	public String getLocale() {
		return m_locale;
	}

	/**
	 * @return the m_pendingVerificationEmail
	 */
	public String getPendingVerificationEmail() {
		return m_pendingVerificationEmail;
	}

	/**
	 * @return Authentication result code
	 */
	public AuthResultCode getResultCode() {
		return m_resultCode;
	}

	/**
	 * @return the m_token
	 */
	public String getToken() {
		return m_token;
	}

	/**
	 * @return list of login account flags issued from connector server
	 */
	public List<AccountFlag> getFlags() {
		// Returns the internal list. Callers that add or remove entries change what hasFlag and
		// isCritical report.
		return m_flags;
	}

	/**
	 * Checks if argument flag is among returned account states
	 * 
	 * @param flag
	 * @return true if flag set for this account
	 */
	public boolean hasFlag(AccountFlag flag) {
		return (m_flags.contains(flag));
	}

	/**
	 * @return true if the account is flagged as reported lost or with an unknown flag
	 */
	public boolean isCritical() {
		// Other flags, such as TOO_MANY_ITEMS_LOST or EXCESSIVE_OUTSTANDING_FINES, do not make the
		// account critical here.
		return (m_flags.contains(AccountFlag.CARE_REPORTED_LOST) || m_flags.contains(AccountFlag.UNKNOWN));
	}
}
