/*
 * Maps user-account operations onto remote calls: each method builds a JSON object with a "method"
 * name and a positional "params" array, sends it with TXTRServer.post through the connector, and
 * reads the reply's "result" member. Passwords always go through the connector's encryptor before
 * they are placed in params. The only shared state is the connector, which supplies endpoints,
 * encryptor, logger, user nature, company name and the current user token. Some methods take a
 * token argument, while others read the current token from the connector, so a user must be logged
 * in on the connector first. A JSONException is rethrown as IOException, except in the two
 * messaging-property methods, which log every error and return false.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.User;
import com.brilatec.connector.UserManager;
import com.brilatec.entities.Address;
import com.brilatec.entities.UserNature;
import com.brilatec.entities.generic.DefaultPasswordPolicy;
import com.brilatec.entities.generic.DefaultUserNature;
import com.brilatec.entities.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods do not depend on each other's results, so they can be called in any order; only
 * clearUserSettings delegates, to saveUserSettings.
 */
public class UserManagerImpl implements UserManager
{
	/**
	 * Assigned once in the constructor and used by every remote call; all per-user state comes
	 * from it rather than from fields here.
	 */
	private TxtrConnector mConnector = null;

	public UserManagerImpl(TxtrConnector connector)
	{
		mConnector = connector;
	}

	@Override
	public void deactivateUser(String token, String pwd) throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.deactivateUser");
			JSONArray args = new JSONArray();
			args.put(token);
			// The params are positional, so the order token, then encrypted password, must stay as
			// is; the reply is not read, and failures surface only as exceptions from post.
			args.put(mConnector.getEncryptor().encrypt(pwd));
			invocation.put("params", args);

			TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}

	}

	@Override
	public void deleteUser(String token, String pwd) throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.deleteUserAccount");
			JSONArray args = new JSONArray();
			args.put(token);
			// Same positional layout as deactivateUser, token then encrypted password; only the
			// remote method name differs.
			args.put(mConnector.getEncryptor().encrypt(pwd));
			invocation.put("params", args);

			TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public UserCreationResult createUserWithSettings(String userName, String eMail, String passWord, boolean subscribeNewsletter)
			throws IOException 
	{
		UserCreationResult result;
		// An empty or null password returns PASSWORD_INVALID without any network call, so the
		// encryptor never sees an empty value here.
		if (passWord==null || passWord.length()==0)
		{
			result = UserManager.UserCreationResult.PASSWORD_INVALID;			
		}
		else
		{
			// All six address parts are empty strings, so the shop name and address settings are
			// created blank and filled in later through saveUserSettings.
			final Address emptyAddress = new Address("", "", "", "", "", "");

			try
			{
				JSONObject invocation = new JSONObject();
				invocation.put("method", "WSUserMgmt.createUserWithSettings");
				JSONArray args = new JSONArray();
				args.put(userName);
				args.put(eMail);
				String encrPassword = mConnector.getEncryptor().encrypt(passWord);
				args.put(encrPassword);

				// user settings
				JSONObject jsonSettings = new JSONObject();
				jsonSettings.put("com.bookpac.user.settings.shop.firstname", emptyAddress.firstName );
				jsonSettings.put("com.bookpac.user.settings.shop.lastname", emptyAddress.lastName);
				jsonSettings.put("com.bookpac.user.settings.shop.address1", emptyAddress.addressPart1);
				jsonSettings.put("com.bookpac.user.settings.shop.address2", emptyAddress.addressPart2);
				jsonSettings.put("com.bookpac.user.settings.shop.zipcode", emptyAddress.zipCode);
				jsonSettings.put("com.bookpac.user.settings.shop.location", emptyAddress.city);
				// The newsletter key is only added when requested; when it is false the key is
				// absent rather than set to "false", and getUserMessagingEmailProperty treats an
				// absent key as false.
				if (subscribeNewsletter)
					jsonSettings.put(EMAIL_NEWSLETTER, "true");
				args.put(jsonSettings);
				// Params order is userName, eMail, encrypted password, settings object,
				// connector's user nature; the server reads them by position.
				args.put(mConnector.getUserNature());
				invocation.put("params", args);

				String JsonRespStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
				JSONObject resp = new JSONObject(JsonRespStr);
				JSONObject jsonRes = resp.getJSONObject("result");
				// The creation outcome arrives as an object whose "name" must exactly match a
				// UserCreationResult constant, because valueOf maps it and throws on any other
				// text.
				String resultStr = jsonRes.optString("name");
				result = resultStr != null ? UserCreationResult.valueOf(resultStr) : UserCreationResult.FAILURE;
			}
			catch (JSONException e)
			{
				throw new IOException(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void requestPasswordResetByNature(String username, String usernature) throws IOException 
	{
		// A null username or nature makes the method return silently with no request and no error,
		// so callers cannot tell this apart from a sent request.
		if (username == null || usernature == null) {
			return;
		}
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.requestPasswordResetByNature");
			JSONArray args = new JSONArray();
			args.put(username);
			args.put(usernature);
			invocation.put("params", args);
			TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
		} 
		catch (JSONException e) {
			throw new IOException(e.getMessage());
		}		
	}
	

	@Override
	public EmailChangeResultCode requestUserEmailVerification(long userID, String currentPassword, String newEmailAddress) throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.requestUserEmailVerification");
			String encryptedPassword = mConnector.getEncryptor().encrypt(currentPassword);
			JSONArray args = new JSONArray();
			args.put(userID);
			args.put(encryptedPassword);
			args.put(newEmailAddress);
			invocation.put("params", args);
			// This post overload takes an extra string before the invocation; unlike
			// changeEmailAddress, this call identifies the user by numeric ID and not by token.
			String JsonRespStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.36.8", invocation);
			JSONObject response = new JSONObject(JsonRespStr);
			JSONObject jsonResult = response.optJSONObject("result");
			if (jsonResult != null) {
				// Here "resultCode" is read as a plain string, whereas changePassword and
				// changeEmailAddress read it as a nested object with a "name" member.
				String status = jsonResult.optString("resultCode");
				return EmailChangeResultCode.valueOf(status);
			}
			throw new IOException("Failed to perform requestUserEmailVerification: " + response);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	

	@Override
	public EmailChangeResultCode requestUserEmailVerificationWithExternalCredentials(
			String authenticationServiceName, String Facebook_userId,
			String Facebook_token, long userID, String newEmailAddress)
			throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.requestUserEmailVerificationWithExternalCredentials");
			JSONArray args = new JSONArray();
			args.put(userID);
			args.put(authenticationServiceName);
			
			// Facebook credentials
			JSONObject facebookLoginData = new JSONObject();
			facebookLoginData.put("facebookAccessToken", Facebook_token);
			facebookLoginData.put("facebookUserID", Facebook_userId);
			facebookLoginData.put("facebookSignedRequest", "");
			args.put(facebookLoginData);
			// Params order is userID, service name, credentials object, new address; userID comes
			// first here even though it is the fourth method argument.
			args.put(newEmailAddress);
			invocation.put("params", args);
			String JsonRespStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.36.8", invocation);
			JSONObject response = new JSONObject(JsonRespStr);
			JSONObject jsonResult = response.optJSONObject("result");
			if (jsonResult != null) {
				String status = jsonResult.optString("resultCode");
				return EmailChangeResultCode.valueOf(status);
			}
			throw new IOException("Failed to perform requestUserEmailVerification: " + response);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	
	
	@Override
	public PasswordChangeResultCode changePassword(String token, String oldPwd, String newPwd) throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.changeUserPassword");
			JSONArray args = new JSONArray();
			args.put(token);
			// Both passwords are encrypted separately with the same encryptor, giving params
			// token, old, new.
			args.put(mConnector.getEncryptor().encrypt(oldPwd));
			args.put(mConnector.getEncryptor().encrypt(newPwd));
			invocation.put("params", args);

			String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

			JSONObject resp = new JSONObject(respStr);
			JSONObject jsonResult = resp.optJSONObject("result");
			if (jsonResult != null)
			{
				// The nested "resultCode" object is read without a null check, so a result lacking
				// it fails at the optString call instead of with the IOException below.
				JSONObject jsonResultCode = jsonResult.optJSONObject("resultCode");
				String respName = jsonResultCode.optString("name");
				return PasswordChangeResultCode.valueOf(respName);
			}
			// Reached only when the reply has no "result" object; the full reply text goes into
			// the message for diagnosis.
			throw new IOException("Failed to retrieve PasswordChangeResult: " + resp);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public EmailChangeResultCode changeEmailAddress(String token,
			String currentPassword, String newEmailAddress) throws IOException {
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.changeUserEmail");
			JSONArray args = new JSONArray();
			args.put(token);
			// Params are token, encrypted current password, then the new address in plain text.
			args.put(mConnector.getEncryptor().encrypt(currentPassword));
			args.put(newEmailAddress);
			invocation.put("params", args);

			String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

			JSONObject resp = new JSONObject(respStr);
			JSONObject jsonResult = resp.optJSONObject("result");
			if (jsonResult != null)
			{
				JSONObject jsonResultCode = jsonResult.optJSONObject("resultCode");
				String respName = jsonResultCode.optString("name");
				return EmailChangeResultCode.valueOf(respName);
			}
			throw new IOException("Failed to retrieve EmailChangeResult: " + resp);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	
	@Override
	public Map<String, String> getUserSettings() throws IOException
	{
		String currentUserToken = mConnector.getCurrentUserToken();
		// With no logged-in user this returns null instead of throwing, so callers must handle
		// null separately from an IOException.
		if (currentUserToken == null)
		{
			return null;
		}
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.getUserSettings");
			JSONArray args = new JSONArray();
			args.put(mConnector.getCurrentUserToken());
			invocation.put("params", args);

			String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

			JSONObject resp = new JSONObject(respStr);
			if (resp.has("result"))
			{
				Map<String, String> map = new HashMap<String, String>();
				JSONObject obj = resp.getJSONObject("result");
				// Every key of the result object is copied into a new HashMap, so the caller gets
				// all settings returned by the server, not only the shop address keys.
				Iterator<String> iter = obj.keys(); 
				while (iter.hasNext()) 
				{
					String key = iter.next();
					map.put(key, obj.getString(key));
				}				
				return map;
			}
			throw new IOException("Cannot retrieved user settings : " + resp);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public UserUpdateBillingAddressResult saveUserSettings (Map<String, String> settings, boolean deleteUserSettings) throws IOException
	{
		UserUpdateBillingAddressResult result;
		String currentUserToken = mConnector.getCurrentUserToken();
		// No token gives FAILURE without a request, unlike getUserSettings, which returns null in
		// the same case.
		if (currentUserToken == null)
		{
			result = UserManager.UserUpdateBillingAddressResult.FAILURE;
		}
		else
		{
			try
			{
				JSONObject invocation = new JSONObject();
				invocation.put("method", "WSUserMgmt.changeUserSettingsWithValidation");
				JSONArray args = new JSONArray();
				args.put(mConnector.getCurrentUserToken());
				// The caller's map becomes the settings object as a whole, so only the keys
				// present in it are sent.
				JSONObject set = new JSONObject(settings);
				args.put(set);
				invocation.put("params", args);
				String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
				mConnector.getLogger().info("response changeUserSettingsWithValidation" + respStr);
				JSONObject resp = new JSONObject(respStr);
				if (resp.has("result"))
				{
					// validation errors are ignored when the settings are being cleared
					JSONObject resultJson = resp.getJSONObject("result");
					String valError = resultJson.optString("validationErrors");
					// When deleteUserSettings is true the result is always OK. Otherwise a
					// "validationErrors" text of three characters or fewer counts as success: a
					// missing key yields an empty string of length 0, giving OK, while a
					// 40-character error text gives FAILURE.
					result = deleteUserSettings || valError==null || valError.length()<=3 ? UserUpdateBillingAddressResult.OK : UserUpdateBillingAddressResult.FAILURE;
				}
				else
					throw new IOException("Cannot retrieved user settings : " + resp);
			}
			catch (JSONException e)
			{
				throw new IOException(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void deletePaymentMethod() throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.clearUserData");

			String dataTypesStrings = "PAYMENT";
			// The data types to clear are sent as an array nested in the second param slot, so the
			// params are [token, ["PAYMENT"]].
			JSONArray dataTypes = new JSONArray().put(dataTypesStrings);

			JSONArray args = new JSONArray()
				.put(mConnector.getCurrentUserToken())
				.put(dataTypes);
			
			invocation.put("params", args);

			TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);

		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
		
	}

	/**
	 * Clears the shop name and address settings of the current user.
	 * @throws IOException
	 */
	@Override
	public void clearUserSettings() throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("com.bookpac.user.settings.shop.firstname", "");
		map.put("com.bookpac.user.settings.shop.lastname", "");
		map.put("com.bookpac.user.settings.shop.address1", "");
		map.put("com.bookpac.user.settings.shop.address2", "");
		map.put("com.bookpac.user.settings.shop.zipcode", "");
		map.put("com.bookpac.user.settings.shop.location", "");
		map.put("com.bookpac.user.settings.shop.zipcode", "");
		// State and country are cleared as well, although createUserWithSettings never sets them.
		map.put("com.bookpac.user.settings.shop.state", "");
		map.put("com.bookpac.user.settings.shop.country", "");
		
		// Passing true makes saveUserSettings report OK despite validation errors; the returned
		// result is discarded, so only an IOException signals failure.
		saveUserSettings(map, true);
	}

	/**
	 * A value holder filled once from a getUser reply; all fields are final and each getter
	 * returns the stored value, with the Date objects kept as the same references that were passed
	 * in.
	 */
	private static class UserImpl implements User
	{
		final long mUserId;
		final String mEmail, mUserName, mUserNature;
		final boolean mIsDisabled, mIsEmailVerified;
		final Date mPasswordExpiration;
		final Date mEmailVerificationDeadline;
		final String mPendingVerificationEmail;
		
		public UserImpl(long userID, String username, String nature, String email, boolean disabled, boolean isEmailVerified, 
				Date passwordExpiration, Date emailVerificationDeadline, String pendingVerificationEmail)
		{
			super();
			this.mUserId = userID;
			this.mEmail = email;
			this.mUserName = username;
			this.mUserNature = nature;
			this.mIsDisabled = disabled;
			this.mIsEmailVerified = isEmailVerified;
			this.mPasswordExpiration = passwordExpiration;
			this.mEmailVerificationDeadline = emailVerificationDeadline;
			this.mPendingVerificationEmail = pendingVerificationEmail;
		}

		@Override
		public long getUserID() {
			return mUserId;
		}

		@Override
		public String getEmail() {
			return mEmail;
		}

		@Override
		public String getUserName() {
			return mUserName;
		}

		@Override
		public String getUserNature() {
			return mUserNature;
		}

		@Override
		public boolean isDisabled() {
			return mIsDisabled;
		}

		@Override
		public boolean isEmailVerified() {
			return mIsEmailVerified;
		}

		@Override // date of allowed duration of current password before new password is enforced
		public Date getPasswordExpiration() {
			return mPasswordExpiration;
		}

		@Override
		public Date getEmailVerificationDeadline() {
			return mEmailVerificationDeadline;
		}

		@Override
		public String getPendingVerificationEmail() {
			return mPendingVerificationEmail;
		}
	}
	
	// EmailProperty messaging.getEmail.*
	private static final String EMAIL_NEWSLETTER = "com.bookpac.user.settings.messaging.getEmail.newsletter";

	@Override
	public User getUser() throws IOException
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.getUser");
			
			JSONArray args = new JSONArray()
				.put(mConnector.getCurrentUserToken());

			invocation.put("params", args);

			// This post overload takes an extra string argument before the invocation, as the
			// email verification calls do.
			String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.39.14",invocation);

			JSONObject resp = new JSONObject(respStr);
			JSONObject jsonResult = resp.optJSONObject("result");
			if (jsonResult != null)
			{
				// Missing fields fall back to defaults: userID 0, strings null, booleans false;
				// the two date strings pass through DateUtils.getConvertedDate with false as the
				// second argument.
				return new UserImpl(jsonResult.optLong("userID", 0), 
								jsonResult.optString("userName", null),
								jsonResult.optString("userNature", null),
								jsonResult.optString("EMail", null),
								jsonResult.optBoolean("disabled", false),
								jsonResult.optBoolean("emailVerified",false),
								DateUtils.getConvertedDate(jsonResult.optString("passwordExpiration",null), false),
								DateUtils.getConvertedDate(jsonResult.optString("emailVerificationDeadline", null), false),
								jsonResult.optString("pendingVerificationEmail", null)
								);
			}
			throw new IOException("Cannot retrieve user object : " + respStr);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public List<UserNature> getUserNatures() throws IOException
	{
		try
		{
			String companyName = mConnector.getCompanyName();

			JSONObject invocation = new JSONObject();
			// The natures come from the company record fetched by the connector's company name,
			// not from a user-management method.
			invocation.put("method", "WSReaktorMgmt.getCompany");
			JSONArray args = new JSONArray().put(companyName);
			invocation.put("params", args);

			// Unlike the other calls in this class, this one goes to the plain server endpoint and
			// not the secure one.
			String respStr = TXTRServer.post(mConnector, mConnector.getServerEndpoint(), invocation);

			// getJSONObject throws when "result" is absent, which ends up as IOException; a result
			// without a "natures" array reaches the explicit IOException below instead.
			JSONArray jsonNatures = new JSONObject(respStr).getJSONObject("result").optJSONArray("natures");

			if (jsonNatures != null)
			{
				List<UserNature> userNatures = parseUserNatures(jsonNatures);
				if (TXTRServer.CONNECTOR_TRACE)
				{
					mConnector.getLogger().info("Got user natures:");
				}
				// The loop does nothing without CONNECTOR_TRACE; it only logs each nature's
				// country code and name.
				for (UserNature nature : userNatures)
				{
					if (TXTRServer.CONNECTOR_TRACE)
					{
						mConnector.getLogger().info(nature.getCountryCode() + " : " + nature.getName());
					}
				}
				return userNatures;
			}
			throw new IOException("Cannot retrieve user natures: " + respStr);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Public and static so that any natures array can be parsed without a connector; it returns a
	 * new list and drops entries that the filter below rejects.
	 */
	public static List<UserNature> parseUserNatures(JSONArray userNatureArray) throws JSONException
	{
		List<UserNature> result = new ArrayList<UserNature>();
		for (int i = 0; i < userNatureArray.length(); ++i)
		{
			JSONObject userNatureObj = userNatureArray.getJSONObject(i);
			String userNatureName = userNatureObj.getString("name");
			if (userNatureName != null)
			{
				String userNatureHomeCountry = userNatureObj.optString("homeCountry");
				boolean userNatureVendorIdEnabled = userNatureObj.optBoolean("vendorIdEnabled");
				String userNatureShopUrl = userNatureObj.optString("shopUrl");
				String loginAttemptsBeforeLockout = userNatureObj.optString("loginAttemptsBeforeLockout");
				String lockoutPeriodMinutes = userNatureObj.optString("lockoutPeriodMinutes");
				// The password policy is optional, and the nature then gets a null policy. When
				// the policy object is present, all four of its fields are required, and getInt or
				// getString throws for any that are missing.
				JSONObject passwordPolicyObj = userNatureObj.optJSONObject("passwordPolicy");
				DefaultPasswordPolicy passwordPolicy = null;
				if (passwordPolicyObj != null)
				{
					int minimumLength =  passwordPolicyObj.getInt("minimumLength");
					int requiredNumberOfCharacterClasses =  passwordPolicyObj.getInt("requiredNumberOfCharacterClasses");
					String supportedCharacterClasses = passwordPolicyObj.getString("supportedCharacterClasses");
					String rules = passwordPolicyObj.getString("rules");
					passwordPolicy =
						new DefaultPasswordPolicy(minimumLength, 
								requiredNumberOfCharacterClasses, 
								supportedCharacterClasses, rules);
				}
				
				// The flag is read first and with getBoolean, so every entry must carry it even
				// when the array has one element. Example: three natures with only one flagged
				// true give a list of one; a single nature flagged false is still included because
				// the length is 1.
				if (userNatureObj.getBoolean("availableInMultistoreApp") || userNatureArray.length() == 1)
				{
					result.add(new DefaultUserNature(
										userNatureName, 
										userNatureHomeCountry, 
										userNatureShopUrl, 
										userNatureVendorIdEnabled,
										loginAttemptsBeforeLockout,
										lockoutPeriodMinutes,
										passwordPolicy));
				}
			}
		}
		return result;
	}

	@Override
	public EmailChangeResultCode requestEmailVerification(String token) throws IOException 
	{
		try
		{
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSUserMgmt.requestEmailVerification");
			JSONArray args = new JSONArray();
			args.put(token);
			invocation.put("params", args);
			// The token is the only param; the result code is parsed as a plain string, as in
			// requestUserEmailVerification.
			String JsonRespStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.39.14", invocation);
			JSONObject response = new JSONObject(JsonRespStr);
			JSONObject jsonResult = response.optJSONObject("result");
			if (jsonResult != null) {
				String status = jsonResult.optString("resultCode");
				return EmailChangeResultCode.valueOf(status);
			}
			throw new IOException("Failed to perform requestUserEmailVerification: " + response);
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public boolean getUserMessagingEmailProperty() 
	{
		// Stays false on every error path, so false means either "not subscribed" or "could not be
		// read".
		boolean result = false;
		String currentUserToken = mConnector.getCurrentUserToken();
		if (currentUserToken == null)
		{
			mConnector.getLogger().error("User token is null!");
		}
		else
		{
			try
			{
				JSONObject invocation = new JSONObject();
				// This repeats the getUserSettings request instead of calling that method, so
				// errors are logged here rather than thrown to the caller.
				invocation.put("method", "WSUserMgmt.getUserSettings");
				JSONArray args = new JSONArray();
				args.put(mConnector.getCurrentUserToken());
				invocation.put("params", args);
				String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
				mConnector.getLogger().info("response for WSUserMgmt.getUserSettings: " + respStr);
				JSONObject resp = new JSONObject(respStr);
				if (resp.has("result"))
				{
					JSONObject resultJson = resp.getJSONObject("result");
					String newsLetter = resultJson.optString(EMAIL_NEWSLETTER);
					// Boolean.valueOf is true only for "true" in any letter case; an absent key
					// yields an empty string and stays false.
					if (newsLetter != null && !newsLetter.isEmpty() && Boolean.valueOf(newsLetter))
					{
						result = true;
					}
				}
				else
				{
					// This IOException is thrown inside the try and is caught by the handler
					// below, so it is only logged and the method returns false.
					throw new IOException("Cannot retrieve user messaging email settings property: " + resp);
				}
			}
			catch (JSONException e)
			{
				mConnector.getLogger().error("Error while trying to set user messaging email property: " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				mConnector.getLogger().error("IOException while trying to set user messaging email property: " + e.getMessage(), e);
			}
		}
		return result;
	}

	@Override
	public boolean setUserMessagingEmailProperty(String propertyIdentifier, boolean isSet) 
	{
		boolean result = false;
		String currentUserToken = mConnector.getCurrentUserToken();
		if (currentUserToken == null)
		{
			mConnector.getLogger().error("User token is null!");
		}
		else
		{
			try
			{
				JSONObject invocation = new JSONObject();
				invocation.put("method", "WSUserMgmt.changeUserSettingsWithValidation");
				JSONArray args = new JSONArray();
				args.put(mConnector.getCurrentUserToken());
				JSONObject map = new JSONObject();
				// The flag is sent as the string "true" or "false", the same form that
				// createUserWithSettings writes and getUserMessagingEmailProperty parses.
				map.put(propertyIdentifier, String.valueOf(isSet));
				args.put(map);
				invocation.put("params", args);
				String respStr = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
				mConnector.getLogger().info("response for WSUserMgmt.changeUserSettingsWithValidation: " + respStr);
				JSONObject resp = new JSONObject(respStr);
				if (resp.has("result"))
				{
					JSONObject resultJson = resp.getJSONObject("result");
					String valError = resultJson.optString("validationErrors");
					// Uses the same three-character rule as saveUserSettings, but with no override
					// for clearing, so any longer validation text returns false.
					result = (valError == null || valError.length() <=3);
				}
				else
				{
					throw new IOException("Cannot set user settings property: " + resp);
				}
			}
			catch (JSONException e)
			{
				mConnector.getLogger().error("Error while trying to set user property: " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				mConnector.getLogger().error("IOException while trying to set property: " + e.getMessage(), e);
			}
		}
		return result;
	}
}
