/*
 * Authenticates users against the server through WSAuth JSON requests: by name and encrypted
 * password, by external credentials, or anonymously. deAuthenticate ends a session. Each request
 * goes to the connector's secure endpoint with timeouts fixed at construction, and
 * createAuthentificationResultFromJSON parses the reply into an AuthentificationResult. Only on
 * success, and only when asked, the user name and token become the connector's current user. The
 * anonymous token is cached in this instance together with the time it was stored.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.AuthentificationManager;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.AuthentificationResult.AccountFlag;
import com.brilatec.connector.AuthentificationResult.AuthResultCode;
import com.brilatec.connector.CommonConnector;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for {@link AuthentificationManager}.
 */
public class AuthentificationManagerImpl implements AuthentificationManager {

    /**
     * Lifetime of a cached anonymous token in milliseconds: 25*60*1000 = 1,500,000.
     */
    public static final long ANONYMOUS_TOKEN_EXPIRATION = 25 * 60 * 1000l; // 25min
    
    /**
     * Source of the configuration, user nature, encryptor, endpoint and current-user store.
     */
    private CommonConnector m_connector;

    /**
     * Cached anonymous token, null when there is none; it pairs with m_anonymousTokenDate, the
     * System.currentTimeMillis() value at which it was stored, or 0.
     */
    private String m_anonymousToken = null;

    private long m_anonymousTokenDate = 0;

    private int m_connectionTimeout = 0;

    private int m_readTimeout = 0;

    public AuthentificationManagerImpl(CommonConnector libraryConnector) {
        m_connector = libraryConnector;

        // The configured value must be an Integer; otherwise the cast throws ClassCastException.
        if (libraryConnector.getConfiguration().containsKey("com.brilatec.connection.auth.connection.timeout")) {
            m_connectionTimeout = (Integer) libraryConnector.getConfiguration().get("com.brilatec.connection.auth.connection.timeout");
        } else {
            // fallback
            m_connectionTimeout = libraryConnector.getConnectionTimeout();
        }

        // Same lookup for the read timeout; its fallback is also the connector's connection
        // timeout.
        if (libraryConnector.getConfiguration().containsKey("com.brilatec.connection.auth.read.timeout")) {
            m_readTimeout = (Integer) libraryConnector.getConfiguration().get("com.brilatec.connection.auth.read.timeout");
        } else {
            // fallback
            m_readTimeout = libraryConnector.getConnectionTimeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthentificationResult authenticateUserByName(String userName, String password) throws IOException {
        // The two-argument form always makes the authenticated user the current user on success.
        return authenticateUserByName(userName, password, true);
    }

    /**
     * Authenticates the user for the given nature.
     * 
     * @param userName
     *            the username
     * @param password
     *            will be encrypted before sending to webservice
     * @param doSetCurrent
     *            if the resulting user should be set as currently logged in user
     * @return the authentication result
     * @throws IOException
     */
    @Override
    public AuthentificationResult authenticateUserByName(String userName, String password, boolean doSetCurrent) throws IOException {

        // The nature is checked before any network call because it is a required request
        // parameter.
        String nature = m_connector.getUserNature();
        if (nature == null) {
            throw new IOException("Cannot authenticate: User nature not set");
        }

        try {
            // Only the encrypted password is put into the request.
            String encpass = m_connector.getEncryptor().encrypt(password);

            JSONObject jrequest = new JSONObject();
            jrequest.put("method", "WSAuth.authenticate");

            // The parameter order is user name, encrypted password, nature, doSetCurrent.
            JSONArray jargs = new JSONArray();
            jargs.put(userName);
            jargs.put(encpass);
            jargs.put(nature);
            jargs.put(doSetCurrent);
            jrequest.put("params", jargs);

            String res = TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), "1.36.8", jrequest, m_connectionTimeout, m_readTimeout);
            // A reply that is not JSON throws JSONException here, which surfaces as IOException.
            JSONObject jresponse = new JSONObject(res);

            AuthentificationResult result = createAuthentificationResultFromJSON(jresponse);

            // A reply of SUCCESS_PASSWORD_CHANGE_REQUIRED is also mapped to SUCCESS, so it sets
            // the current user too.
            if (doSetCurrent && result.getResultCode() == AuthResultCode.SUCCESS && doSetCurrent) {
                m_connector.setCurrentUser(result.getAuthenticatedUserName(), result.getToken());
            }
            return result;
        } catch (JSONException e) {
            // Any JSONException, including a reply without a "result" object, is rethrown as
            // IOException carrying only its message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Authenticates an external user from Facebook.
     * 
     * @param nature
     *            the user nature
     * @param servicename
     *            the external service name
     * @param extUserId
     *            the Facebook user id
     * @param extAccessToken
     *            the Facebook access token
     * @param doSetCurrent
     *            Whether to set the user as being the current user.
     * @return the result of the authentication
     * @throws IOException
     */
    @Override
    public AuthentificationResult authenticateExternalUser(String nature, String servicename, String extUserId, String extAccessToken, boolean doSetCurrent) throws IOException {
        try {
            JSONObject jrequest = new JSONObject();
            jrequest.put("method", "WSAuth.authenticateWithExternalCredentials");

            JSONArray jargs = new JSONArray();
            jargs.put(nature);
            jargs.put(servicename);

            // The settings carry the external access token and user id under fixed keys, with an
            // empty signed request.
            JSONObject jsettings = new JSONObject();

            jsettings.put("facebookAccessToken", extAccessToken);
            jsettings.put("facebookUserID", extUserId);
                jsettings.put("facebookSignedRequest", "");

            jargs.put(jsettings);
            jargs.put(doSetCurrent);
            jrequest.put("params", jargs);

            String res = TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), "1.36.8", jrequest, m_connectionTimeout, m_readTimeout);
            JSONObject jresponse = new JSONObject(res);

            AuthentificationResult result = createAuthentificationResultFromJSON(jresponse);

            if (result.getResultCode() == AuthResultCode.SUCCESS && doSetCurrent) {
                m_connector.setCurrentUser(result.getAuthenticatedUserName(), result.getToken());
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Authenticates an external user by customer id and auth code.
     * 
     * @param nature
     *            the user nature
     * @param servicename
     *            the external service name
     * @param extCustomerId
     *            the external customer id
     * @param extAuthCode
     *            the external auth code
     * @param doSetCurrent
     *            Whether to set the user as being the current user.
     * @return the result of the authentication
     * @throws IOException
     */
    @Override
    public AuthentificationResult authenticateExternalCredentials(String nature, String servicename, String extCustomerId, String extAuthCode, boolean doSetCurrent) throws IOException {
        // Uses the same server method as authenticateExternalUser, but the settings carry a
        // customer id and auth code, and a different third argument goes to post.
        try {
            JSONObject jrequest = new JSONObject();
            jrequest.put("method", "WSAuth.authenticateWithExternalCredentials");

            JSONArray jargs = new JSONArray();
            jargs.put(nature);
            jargs.put(servicename);

            JSONObject jsettings = new JSONObject();

            jsettings.put("customerID", extCustomerId);
            jsettings.put("authCode", extAuthCode);
            jsettings.put("facebookSignedRequest", "");

            jargs.put(jsettings);
            jargs.put(doSetCurrent);
            jrequest.put("params", jargs);

            String res = TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), "1.50.1", jrequest, m_connectionTimeout, m_readTimeout);
            JSONObject jresponse = new JSONObject(res);

            AuthentificationResult result = createAuthentificationResultFromJSON(jresponse);

            if (result.getResultCode() == AuthResultCode.SUCCESS && doSetCurrent) {
                m_connector.setCurrentUser(result.getAuthenticatedUserName(), result.getToken());
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Resets the stored anonymous token.
     */
    @Override
    public void resetAnonymousToken() {
        // Clearing both fields makes the next authenticateAnonymous call request a new token.
        m_anonymousToken = null;
        m_anonymousTokenDate = 0;
    }
    
    @Override
    public String getStoredAnonymousToken() {
        // The cached token is returned as is, without checking its age.
        return m_anonymousToken;
    }

    /**
     * Authenticate an anonymous user.
     * 
     * @return the resulting token
     * @throws IOException
     *             thrown when the request fails
     */
    @Override
    public String authenticateAnonymous() throws IOException {
        // Example: a token stored at t=1,000,000 ms is reused while now < 2,500,000; after that a
        // new one is requested.
        if (m_anonymousToken != null && System.currentTimeMillis() < m_anonymousTokenDate + ANONYMOUS_TOKEN_EXPIRATION) {
            return m_anonymousToken;
        }

        String nature = m_connector.getUserNature();
        if (nature == null) {
            throw new IOException("Cannot authenticate: User nature not set");
        }

        JSONObject jresponse = null;
        try {
            JSONObject jrequest = new JSONObject();
            jrequest.put("method", "WSAuth.authenticateAnonymousUser");

            JSONArray jargs = new JSONArray();
            jargs.put(nature);
            jrequest.put("params", jargs);

            String result = TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), "1.36.8", jrequest, m_connectionTimeout, m_readTimeout);
            jresponse = new JSONObject(result);

            // The date is set before the reply is parsed; if parsing fails, the catch block resets
            // both fields. On a failure result the token is null, so the next call asks the server
            // again.
            m_anonymousTokenDate = System.currentTimeMillis();
            m_anonymousToken = createAuthentificationResultFromJSON(jresponse).getToken();

            return m_anonymousToken;
        } catch (JSONException e) {
            m_anonymousToken = null;

            m_anonymousTokenDate = 0;

            // jresponse is still null if the reply could not be parsed. An IOException from post
            // passes through without touching the cache.
            throw new IOException(e.getMessage() + " : " + jresponse);
        }
    }

    /**
     * Internally used to create authentication result after receiving a response on e.g. login.
     * 
     * @param jresponse
     *            the response as JSON
     * @return the parsed JSON result
     * @throws JSONException
     */
    protected AuthentificationResult createAuthentificationResultFromJSON(JSONObject jresponse) throws JSONException {
        // The "result" object is required, and getJSONObject throws JSONException if it is absent.
        // The other fields default to null.
        JSONObject jresult = jresponse.getJSONObject("result");
        String resultToken = jresult.optString("token", null);
        String jsonResultCode = jresult.optString("resultCode", null);
        String patronAuthResultCode = jresult.optString("patronAuthResultCode", null);
        String nativeCUserName = null;
        long nativeCUserID = 0;
        String nativeCUserLocale = null;
        String nativeCUserEmail = null;
        String nativeCUserPendingEmail = null;
        // The user block is optional, but when present its "settings" object is required; the
        // locale is read from it.
        if (jresult.has("user")) {
            JSONObject jNativeCUser = jresult.getJSONObject("user");
            nativeCUserName = jNativeCUser.optString("userName", null);
            nativeCUserID = jNativeCUser.optLong("userID", 0);
            nativeCUserEmail = jNativeCUser.optString("EMail", null);
            nativeCUserPendingEmail = jNativeCUser.optString("pendingVerificationEmail", null);
            JSONObject jsettings = jNativeCUser.getJSONObject("settings");
            nativeCUserLocale = jsettings.optString("com.bookpac.user.settings.locale", null);
        }

        AuthentificationResult.AuthResultCode resultCode;
        if (AuthResultCode.SUCCESS.toString().equals(jsonResultCode)) {
            // A SUCCESS code whose token is the text "null" becomes FAILURE with no token.
            if (!"null".equals(resultToken)) {
                resultCode = AuthResultCode.SUCCESS;
            } else {
                resultCode = AuthResultCode.FAILURE;
                resultToken = null;
            }
        } else if (AuthResultCode.LOCKEDOUT.toString().equals(jsonResultCode)) {
            // LOCKEDOUT, EMAIL_VERIFICATION_DEADLINE_EXPIRED and PASSWORD_EXPIRED keep whatever
            // token the server sent.
            resultCode = AuthResultCode.LOCKEDOUT;
        } else if (AuthResultCode.EMAIL_VERIFICATION_DEADLINE_EXPIRED.toString().equals(jsonResultCode)) {
            resultCode = AuthResultCode.EMAIL_VERIFICATION_DEADLINE_EXPIRED;
        } else if (AuthResultCode.PASSWORD_EXPIRED.toString().equals(jsonResultCode)) {
            resultCode = AuthResultCode.PASSWORD_EXPIRED;
        } else if (AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED.toString().equals(jsonResultCode)) {
            // the password is expired but still valid for changing it, so this counts as success
            resultCode = AuthResultCode.SUCCESS;
        } else {
            // Any other code falls back to patronAuthResultCode. A patron SUCCESS becomes
            // PERMISSION_DENIED; ILS_SERVICE_DOWN, UNEXPECTED_ERROR and AUTHENTICATION_FAILURE
            // pass through; anything else, including an absent code, is FAILURE. Example:
            // resultCode FAILURE with patron SUCCESS gives PERMISSION_DENIED and a null token.
            if (patronAuthResultCode != null && AuthResultCode.SUCCESS.toString().equals(patronAuthResultCode)) {
                resultCode = AuthResultCode.PERMISSION_DENIED;
            } else if (patronAuthResultCode != null && AuthResultCode.ILS_SERVICE_DOWN.toString().equals(patronAuthResultCode)) {
                resultCode = AuthResultCode.ILS_SERVICE_DOWN;
            } else if (patronAuthResultCode != null && AuthResultCode.UNEXPECTED_ERROR.toString().equals(patronAuthResultCode)) {
                resultCode = AuthResultCode.UNEXPECTED_ERROR;
            } else if (patronAuthResultCode != null && AuthResultCode.AUTHENTICATION_FAILURE.toString().equals(patronAuthResultCode)) {
                resultCode = AuthResultCode.AUTHENTICATION_FAILURE;
            } else {
                resultCode = AuthResultCode.FAILURE;
            }
            resultToken = null;
        }

        AuthentificationResult auth = new AuthentificationResult(resultToken, nativeCUserLocale, nativeCUserName, nativeCUserID, resultCode, nativeCUserEmail, nativeCUserPendingEmail);

        // Flags are optional, and entries that are not objects are skipped. Each name must match
        // an AccountFlag constant exactly, or valueOf throws IllegalArgumentException, which this
        // method does not catch.
        JSONArray flags = jresult.optJSONArray("flags");
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                JSONObject jflag = flags.optJSONObject(i);
                if (jflag != null) {
                    auth.addFlag(AccountFlag.valueOf(jflag.optString("name")));
                }
            }
        }
        return auth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deAuthenticate(String token) {
        // A null token does nothing, and every exception from the request is swallowed, so callers
        // get no sign of failure.
        if (token != null) {
            try {
                JSONObject jrequest = new JSONObject();
                jrequest.put("method", "WSAuth.deAuthenticate");

                JSONArray jargs = new JSONArray();
                jargs.put(token);
                jrequest.put("params", jargs);

                TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), jrequest, m_connectionTimeout, m_readTimeout);

                // only delete current user if the token belongs to the current user
                if (token.equals(m_connector.getCurrentUserToken())) {
                    // Reached only after post returns, so the current user stays set if the
                    // request threw.
                    m_connector.setCurrentUser(null, null);
                }
            } catch (Exception e) {
                // Ignore errors
            }
        }
    }

    /**
     * Stores the token with the current time, so a fresh 25-minute reuse window starts. Storing
     * null makes the next authenticateAnonymous call request a new token.
     */
    public void setAnonymousToken(String token) {
        this.m_anonymousToken = token;
        this.m_anonymousTokenDate = System.currentTimeMillis();
    }

}
