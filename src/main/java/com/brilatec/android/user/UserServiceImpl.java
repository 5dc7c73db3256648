/*
 * Signs users in and out, caches per-user server data and keeps the user nature (store) in line
 * with the connector, for the rest of the app. Most server calls go through the connector resolved
 * in the constructor. Blocking reads are wrapped in IoOperationWithTimeout around small Callable
 * tasks, and the authentication tasks write the user name and token into the authentication
 * preferences when the result is SUCCESS. The login paths flush the user, settings and basket
 * caches before authenticating and some refill them on success. authentifyUser and
 * authentifyDevice first make sure a user nature is set, taken from the connector configuration,
 * from a single server nature or from the detected country. Logout undoes the session: it
 * deactivates a device activated by vendor id, clears settings and preferences, swaps the server
 * token on a background task and flushes the caches.
 */
package com.brilatec.android.user;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.networking.RequestManager;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.utils.LocalizationUtil;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.Basket;
import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.BeagleResult;
import com.brilatec.connector.User;
import com.brilatec.connector.UserManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.connector.impl.TxtrUserUtils;
import com.brilatec.connector.impl.UserManagerImpl;
import com.brilatec.entities.Address;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoOperationWithTimeout;
import de.sellero.android.util.concurrency.IoTimeoutException;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renderer.service.DRMExceptionHelper;

/**
 * {@link UserService} implementation. Handles billing properties with shared preferences. And calls the connector for
 * all other user related methods.
 */
public class UserServiceImpl implements UserService {

    /**
     * Keys in the billing preferences file. logout clears that whole file, so the provided flag,
     * the snippet and the payment method are dropped together.
     */
    public static final String PREFERENCE_BILLINGADDRESS_PROVIDED = "billingAddressProvided";
    public static final String PREFERENCE_BILLINGADDRESS_SNIPPET = "billingAddressSnippet";
    private static final String PREFERENCE_PAYMENT_METHOD = "paymentMethod";
    /**
     * Log tag used by the authentication tasks and a few error paths; most other log calls pass
     * the instance instead.
     */
    private static final String TAG = UserServiceImpl.class.getSimpleName();

    /**
     * Timeout in milliseconds for operations i.e. authentification
     */
    private static final Long LOGIN_TIMEOUT_MILLIES = 60000L;

    // the current (authenticated) user account
    private User mUser;

    // the last result of the getValidationBasket() call
    private Basket mValidationBasket;

    // the last result of a get getUserNatures() call
    private List<UserNature> mUserNatures;

    // the last result of the getUserSettings() call
    private Map<String, String> mUserSettings;

    // the most recent setting of the user with the Beagle
    private BeagleResult mUserBeagleSettings;
    /**
     * Used only as the last fallback in setUsernatureBasedOnCountry, where it picks an index from
     * 0 to natures.size() - 1.
     */
    private final Random random = new Random();
    /**
     * Application-wide context used for preferences, Settings, strings, Geocoder and connectivity
     * checks; mApplication is cast to TxtrApplication wherever app config or the deactivated DRM
     * id is needed.
     */
    private Context mApplicationContext;
    private Application mApplication;
    /**
     * Holds the concrete TxtrConnector, so the cast in the constructor fails at construction time
     * if the factory returns another connector type.
     */
    private TxtrConnector connector;

    /**
     * Resolves the connector once, and every connector call in this class uses that instance; only
     * getUserNaturesVolley goes through RequestManager instead.
     */
    public UserServiceImpl(Application application) {
        mApplicationContext = application.getApplicationContext();
        mApplication = application;
        connector = (TxtrConnector) ServerConnector.getConnector(mApplicationContext);
    }

    /**
     * Get the shared Preferences used to store user credentials.
     */
    private SharedPreferences getAuthentificationPreferences() {
        // Holds the "user" and "token" entries written by the authentication tasks; logout clears
        // the whole file.
        return mApplicationContext.getSharedPreferences(TxtrApplication.AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Get the shared Preferences used to store billing information.
     */
    private SharedPreferences getBillingPreferences() {
        // Holds the values mirrored by isBillingAddressProvided, getBillingAddressSnippet and
        // getPaymentMethod.
        return mApplicationContext.getSharedPreferences(TxtrApplication.BILLING_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the server's result code, or null when the connector throws IOException, so callers
     * must treat null as a failed request rather than a result code.
     */
    @Override
    public UserManager.EmailChangeResultCode changeEmailAddress(String currentPassword, String newEmail) {
        UserManager.EmailChangeResultCode result = null;
        try {
            UserManager um = connector.getUserManager();
            // Uses the connector's current token, so the user must already be signed in for the
            // server to accept the change.
            result = um.changeEmailAddress(connector.getCurrentUserToken(), currentPassword, newEmail);
            // reset the cached User entity to fill it with new infos
            mUser = null;
        } catch (IOException io) {
            Log.e(this, "cannot change email", io);
        }
        return result;
    }

    /**
     * AuthenticationInvalidTxtrException is handled before the generic IOException catch and
     * passed on to the caller; any other IOException is printed and gives a null result.
     */
    @Override
    public UserManager.PasswordChangeResultCode changeCurrentPassword(String token, String currentPassword,
            String newPassword) throws AuthenticationInvalidTxtrException {
        UserManager.PasswordChangeResultCode result = null;
        try {
            UserManager um = connector.getUserManager();
            result = um.changePassword(token, currentPassword, newPassword);
            // reset the cached User entity to fill it with new infos
            mUser = null;
        } catch (AuthenticationInvalidTxtrException e) {
            throw e;
        } catch (IOException io) {
            io.printStackTrace();
        }
        return result;

    }

    /**
     * Any IOException is logged with its cause and replaced by a new IOException with a fixed
     * message, so callers see the failure but not the original cause.
     */
    @Override
    public void requestPasswordResetByNature(String emailAddress, String nature) throws IOException {
        try {
            UserManager um = connector.getUserManager();
            um.requestPasswordResetByNature(emailAddress, nature);
        } catch (IOException e) {
            Log.e(TAG, "Cannot reset password by nature", e);
            throw new IOException("Cannot reset password by nature");
        }

    }

    /**
     * Probes the session by fetching the user from the server: true when the call completes, false
     * on any IOException. The fetched user is discarded and mUser is left as it was.
     */
    @Override
    public boolean reAuthentified() {
        boolean userCanBeReauthentificated = false;
        try {
            connector.getUserManager().getUser();
            userCanBeReauthentificated = true;
        } catch (IOException e) {
            Log.e(this, e.toString(), e);
        }
        return userCanBeReauthentificated;
    }

    /**
     * Passes straight through to the connector's user manager, with no caching and no exception
     * handling here.
     */
    @Override
    public boolean getUserMessagingEmailProperty() {
        return connector.getUserManager().getUserMessagingEmailProperty();
    }

    @Override
    public boolean setUserMessagingEmailProperty(String property, boolean value) {
        return connector.getUserManager().setUserMessagingEmailProperty(property, value);
    }

    /**
     * The address counts as provided only if it is both complete and valid. The outcome is written
     * to the billing preferences on every call, so readers of that preference see the latest
     * check.
     */
    @Override
    public boolean isBillingAddressProvided() throws IOException {
        Map<String, String> addr = getBillingAddress();
        boolean result = TxtrUserUtils.isBillingAddressComplete(addr) && TxtrUserUtils.isBillingAddressValid(addr);
        getBillingPreferences().edit().putBoolean(PREFERENCE_BILLINGADDRESS_PROVIDED, result).commit();
        return result;
    }

    /**
     * Order of steps: connectivity check, user nature set-up, cache flush, authentication under
     * the 60000 ms timeout, then cache refill on success. Result codes other than the two success
     * codes are returned to the caller without an exception.
     */
    @Override
    public AuthentificationResult authentifyUser(final String currentEmail, String currentPassword)
            throws UserServiceException {
        AuthentificationResult authResult;

        if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
            throw new UserServiceException(mApplicationContext.getString(R.string.messageNeedInternet));
        }

        // try to automatically detect the user nature
        try {
            // detectAndSetUserNature returns false when a nature is already stored. If the
            // connector also has a configured nature, updateUserNature then re-applies the server
            // entry with that name. For example, with stored nature A and configured nature B, B
            // is set if the server lists it; otherwise the IOException ends the login.
            if (!detectAndSetUserNature() && connector.getUserNature() != null) {
                // keep the user nature in sync with the one configured in the connector
                updateUserNature();
            }
        } catch (IOException e) {
            throw new UserServiceException("Cannot login: Error while setting user nature");
        }

        // Passing false keeps mUserNatures, so the list just loaded for the nature step is not
        // fetched again.
        invalidateCache(false);
        try {
            IoOperationWithTimeout<AuthentificationResult> authentificationWithTimeout = new
                    IoOperationWithTimeout<AuthentificationResult>
                    (
                            new AuthentificationTask(currentEmail, currentPassword), LOGIN_TIMEOUT_MILLIES
                    );

            // Runs AuthentificationTask under the timeout. On SUCCESS the task has already stored
            // the user name and token before perform returns.
            authResult = authentificationWithTimeout.perform();

        } catch (IOException e) {
            // A timeout gets its own exception type and message so callers can tell it apart.
            // Every other IOException is logged with its cause and reported as a generic action
            // failure.
            if (e instanceof IoTimeoutException) {
                throw new UserServiceTimeoutException(mApplicationContext.getString(R.string.messageLoginTimeout));
            }
            Throwable cause = e.getCause();
            Log.e(this, e.getMessage(), cause);
            throw new UserServiceException(mApplicationContext.getString(R.string.messageActionFailed));
        }

        // SUCCESS_PASSWORD_CHANGE_REQUIRED also fills the caches, although AuthentificationTask
        // writes credentials to preferences only for SUCCESS.
        if (authResult != null && (authResult.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS
                || authResult.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS_PASSWORD_CHANGE_REQUIRED)) {
            // on success of an auth case, fill in the cache
            fillCache();
        }

        return authResult;
    }

    /**
     * Activates the DRM device for the given credentials. Every failure path logs the user out
     * before throwing, so no half-activated session remains. Without a drmService only the nature
     * step runs.
     */
    @Override
    public void authentifyDevice(String currentEmail, String currentPassword, DrmService drmService)
            throws UserServiceException, DRMManager.DRMException {

        if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
            throw new UserServiceException(mApplicationContext.getString(R.string.messageNeedInternet));
        }
        // try to automatically detect the user nature
        try {
            if (!detectAndSetUserNature() && connector.getUserNature() != null) {
                // keep the user nature in sync with the one configured in the connector
                updateUserNature();
            }
        } catch (IOException e) {
            logout(drmService);
            throw new UserServiceException("Cannot activate device: Error while setting user nature");
        }

        // activate the device with the vendor id if a DRM service is available
        if (drmService != null) {
            try {
                // Any Throwable from activation clears the stored DRM id, logs out and is rethrown
                // as a DRMException that carries the original message.
                drmService.activateDeviceUsingVendorId(currentEmail, currentPassword);
            } catch (Throwable e) {
                //Reset the old drm Id in case of error.
                drmService.setAdobeDRMID(null);
                logout(drmService);
                Log.e(this, "Cannot activate device", e);
                throw new DRMManager.DRMException(e.getMessage());
            }
            // For vendor-id accounts with vendor id enabled in both the app and the nature,
            // activation must leave the device reporting itself as activated; otherwise the user
            // is logged out and a DRMException with the helper's default message (null cause) is
            // thrown.
            if (isVendorIdEnabled() && isVendorIdAccount() == true) {
                if (drmService.isDeviceActivated() == false) {
                    Log.e(this, "Cannot activate device - error during activation");
                    logout(drmService);
                    throw new DRMManager.DRMException(DRMExceptionHelper.getMessage(mApplicationContext, null));
                }
            }
        }
    }
    /**
     * Combines login and device activation in one call. Unlike authentifyUser it skips the user
     * nature step, accepts only SUCCESS, and turns every other result, including null, into a
     * UserServiceException.
     */
    @Override
    @Deprecated
    public AuthentificationResult authentify(String currentEmail, String currentPassword, DrmService drmService)
            throws UserServiceException {
        AuthentificationResult authResult;

        if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
            throw new UserServiceException(mApplicationContext.getString(R.string.messageNeedInternet));
        }

        // flush the caches before authenticating
        invalidateCache(false);
        try {
            IoOperationWithTimeout<AuthentificationResult> authentificationWithTimeout = new
                    IoOperationWithTimeout<AuthentificationResult>
                    (
                            new AuthentificationTask(currentEmail, currentPassword), LOGIN_TIMEOUT_MILLIES
                    );

            authResult = authentificationWithTimeout.perform();

        } catch (IOException e) {
            if (e instanceof IoTimeoutException) {
                throw new UserServiceTimeoutException(mApplicationContext.getString(R.string.messageLoginTimeout));
            }
            Throwable cause = e.getCause();
            Log.e(this, e.getMessage(), cause);
            throw new UserServiceException(mApplicationContext.getString(R.string.messageActionFailed));
        }

        if (authResult != null && authResult.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS) {
            // activate the device with the vendor id if a DRM service is available
            if (drmService != null) {
                try {
                    // Only DRMException is caught here, whereas authentifyDevice catches every
                    // Throwable from the same call.
                    drmService.activateDeviceUsingVendorId(currentEmail, currentPassword);
                } catch (DRMManager.DRMException e) {
                    //Reset the old drm Id in case of error.
                    drmService.setAdobeDRMID(null);
                    logout(drmService);
                    Log.e(this, "Cannot activate device", e);
                    throw new UserServiceException("Cannot activate device");
                }

                if (isVendorIdEnabled() == true && isVendorIdAccount() == true) {
                    if (drmService.isDeviceActivated() == false) {
                        Log.e(this, "Cannot activate device - error during activation");
                        logout(drmService);
                        throw new UserServiceException("Cannot activate device");
                    }
                }
            }

            // on success of an auth case, fill in the cache
            fillCache();
            return authResult;
        } else {
            // Failure message choice: the sign-up-with-email wording when that sign-up mode is
            // enabled and migration to it is not, the generic login-failed wording otherwise.
            if (((TxtrApplication) mApplication).getAppConfig().isSignupWithEmailEnabled() && !((TxtrApplication)
                    mApplication).getAppConfig().isMigrateToSignupWithEmailEnabled()) {
                throw new UserServiceException(mApplicationContext.getString(R.string
                        .messageLoginFailedSignupWithEmail));
            } else {
                throw new UserServiceException(mApplicationContext.getString(R.string.messageLoginFailed));
            }
        }
    }

    /**
     * Device deactivation is checked first, while the cached user settings that isVendorIdAccount
     * reads are still in place. Preferences are cleared next, then the token is replaced in the
     * background, and the caches are flushed last.
     */
    @Override
    public void logout(DrmService drmService) {

        if (drmService != null) {
            if (drmService.isDeviceActivated() && isVendorIdAccount()) {
                Log.i(this, "Deactivating device as it was activated using Vendor Id");
                // Store the last deactivated Adobe ID before deactivating the device.
                ((TxtrApplication) mApplication).setDeactivatedAdobeID(drmService.getAdobeDRMID(), true);
                drmService.deActivateDevice();
            }
        }

        // reset inbox id
        Settings.getInstance(mApplicationContext).setUserInboxId(null);

        // reset Password Expiration last shown
        Settings.getInstance(mApplicationContext).setPasswordExpirationLastShown(0);

        // reset Email Confirmation next shown
        Settings.getInstance(mApplicationContext).setEmailConfirmationNextShown(0);

        // remove billing cache
        getBillingPreferences().edit().clear().commit();

        // clear the stored user credentials
        getAuthentificationPreferences().edit().clear().commit();

        // Token clean-up runs in the background so logout does not wait on the network. cleanToken
        // reads the connector's current token when the task runs, and its errors are only logged.
        new TxtrBaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void performTaskInBackground(Void... params) {
                cleanToken();
                return null;
            }

            @Override
            protected void onError() {
                Log.e(UserServiceImpl.this, getError().getMessage(), getError());
            }
        }.execute();

        // flush the caches
        invalidateCache(false);
    }

    /**
     * These accessors delegate to UserServiceUtils with the application context; nothing is cached
     * in this class.
     */
    @Override
    public String getEmailAddress() {
        return UserServiceUtils.getCurrentEmail(mApplicationContext);
    }

    @Override
    public String getToken() {
        return UserServiceUtils.getCurrentToken(mApplicationContext);
    }

    @Override
    public String getUserName() {
        return UserServiceUtils.getUserName(mApplicationContext);
    }

    @Override
    public String getNameSpace() {
        return UserServiceUtils.getNameSpace(mApplicationContext);
    }

    @Override
    public boolean isAuthentified() {
        return UserServiceUtils.isAuthentified(mApplicationContext);
    }

    /**
     * De-authenticates the current token, then requests an anonymous token. Returns true only if
     * both calls complete; any Exception, runtime ones included, ends the attempt with false.
     */
    @Override
    public boolean cleanToken() {
        boolean ok = false;
        try {
            // deactivate the current user
            connector.getAuthentificationManager().deAuthenticate(connector.getCurrentUserToken());

            // get now an anonymous user token
            connector.getAuthentificationManager().authenticateAnonymous();
            ok = true;
        } catch (Exception e) {
            // failure is reported through the return value
        }
        return ok;
    }

    /**
     * False when the basket is null, which happens when the user is not authenticated or the
     * basket fetch failed, and when the basket has no payment method.
     */
    @Override
    public boolean isPaymentMethodVerified() throws IOException {
        Basket b = getValidationBasket();
        return b != null && b.getPaymentMethod() != null;
    }


    /**
     * Returns false when the user is not authenticated (null settings) or when reading the
     * settings throws IOException; only a present settings map is checked for the vendor id flag.
     */
    @Override
    public boolean isVendorIdAccount() {
        try {
            Map<String, String> userSettings = getUserSettings();
            if (userSettings != null) {
                boolean isVendorIdAccount = TxtrUserUtils.isVendorIdAccount(userSettings);
                Log.i(this, "Vendor ID Account: " + isVendorIdAccount);
                return isVendorIdAccount;
            }
        } catch (IOException e) {
            Log.e(this, "Exception while getting User Settings: " + e);
        }
        return false;
    }

    /**
     * Saves a map containing only the vendor id entry, with true as the second argument of
     * saveUserSettings. mUserSettings is cleared only after the save succeeds; on IOException the
     * method returns false and the cache is kept.
     */
    @Override
    public boolean setVendorIdAccountInfo(boolean isVendorIdAccount) {
        boolean result = true;
        try {
            Map<String, String> userSettings = new HashMap<String, String>();
            TxtrUserUtils.setVendorIdInfo(userSettings, String.valueOf(isVendorIdAccount));
            connector.getUserManager().saveUserSettings(userSettings, true);
            //Reset the mUserSettings, so that next function call doesn't return old value
            mUserSettings = null;
        } catch (IOException e) {
            Log.e(this, "Exception while setting the User Settings: " + e);
            result = false;
        }
        return result;
    }

    /**
     * The value is mirrored into the billing preferences even when it is null; the Android editor
     * treats putString with null as removing the key.
     */
    @Override
    public String getPaymentMethod() throws IOException {
        Basket b = getValidationBasket();
        String result = null;
        if (b != null) {
            result = b.getPaymentMethod();
            getBillingPreferences().edit().putString(PREFERENCE_PAYMENT_METHOD, result).commit();
        }
        return result;
    }

    /**
     * Builds "First Last" plus, when address1 is present, ", " followed by at most its first 20
     * characters and "...". For example "Ann", "Lee" and a 26-character street gives "Ann Lee, "
     * followed by the first 20 characters and "...". The ellipsis is appended even when address1
     * is 20 characters or fewer. The snippet is also stored in the billing preferences.
     */
    @Override
    public synchronized String getBillingAddressSnippet() throws IOException {
        Map<String, String> billingAddress = getBillingAddress();
        StringBuilder snippet = new StringBuilder();
        snippet.append(TxtrUserUtils.getFirstName(billingAddress) + " " + TxtrUserUtils.getLastName(billingAddress));
        String address1 = TxtrUserUtils.getAddress1(billingAddress);
        if (address1 != null) {
            if (address1.length() > 20) {
                address1 = address1.substring(0, 20);
            }
            snippet.append(", " + address1 + "...");
        }
        getBillingPreferences().edit().putString(PREFERENCE_BILLINGADDRESS_SNIPPET, snippet.toString()).commit();
        return snippet.toString();
    }

    @Override
    public Basket getValidationBasket() throws IOException {
        return getValidationBasket(false);
    }

    /**
     * Returns null without a server call when the user is not authenticated. The basket is fetched
     * when none is cached or when reload is true. An IOException thrown inside
     * createNewValidationBasket is caught in the task and arrives here as a null basket, and a
     * null result is cached as null, so the next call fetches again.
     */
    @Override
    public Basket getValidationBasket(boolean reload) throws IOException {
        Basket basket = null;

        if (!isAuthentified()) {
            return null;
        }

        if (mValidationBasket == null || reload) {
            try {
                IoOperationWithTimeout<Basket> basketRequest = new IoOperationWithTimeout<>(new
                        GetValidationBasketTask());

                mValidationBasket = basketRequest.perform();
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "Cannot get the validation basket", e);
                // Authentication failures reach the caller so it can react to an invalid session;
                // other IOExceptions only clear the cache and yield null.
                throw e;
            } catch (IOException e) {
                Log.e(this, "Cannot get the validation basket", e);
                mValidationBasket = null;
            }
        }

        basket = mValidationBasket;
        return basket;
    }

    /**
     * The billing address is the full user settings map, sharing its cache and its null result for
     * unauthenticated users.
     */
    @Override
    public Map<String, String> getBillingAddress() throws IOException {
        return getUserSettings();
    }

    /**
     * Returns FAILURE without any server call when the user is not authenticated. Otherwise the
     * eight address fields are saved in one request, with isDelete passed through. The settings
     * cache is cleared whatever the result, so the next read reflects the server.
     */
    @Override
    public UserManager.UserUpdateBillingAddressResult setBillingAddress(
            String firstName, String lastName, String address1, String address2, String zipCode, String city,
            String state, String country, boolean isDelete) throws IOException {
        UserManager.UserUpdateBillingAddressResult result;
        if (!isAuthentified()) {
            result = UserManager.UserUpdateBillingAddressResult.FAILURE;
        } else {
            Map<String, String> userSettings = new HashMap<String, String>();
            TxtrUserUtils.setFirstName(userSettings, firstName);
            TxtrUserUtils.setLastName(userSettings, lastName);
            TxtrUserUtils.setAddress1(userSettings, address1);
            TxtrUserUtils.setAddress2(userSettings, address2);
            TxtrUserUtils.setZipCode(userSettings, zipCode);
            TxtrUserUtils.setCity(userSettings, city);
            TxtrUserUtils.setState(userSettings, state);
            TxtrUserUtils.setCountry(userSettings, country);
            UserManager um = connector.getUserManager();
            result = um.saveUserSettings(userSettings, isDelete);
            mUserSettings = null;
        }
        return result;
    }

    @Override
    public void createAccount(String user, String email, String password, String password2,
                              boolean subscribeNewsletter, DrmService drmService)
            throws UserServiceException, DRMManager.DRMException {
        doCreateAccount(user, email, password2, password2, subscribeNewsletter, null, drmService);
    }

    /**
     * Both overloads end in doCreateAccount; this one passes its single password as both password
     * arguments, together with the optional address.
     */
    @Override
    public void createAccount(String user, String email, String password, boolean subscribeNewsletter,
                              Address address, DrmService drmService)
            throws UserServiceException, DRMManager.DRMException {
        doCreateAccount(user, email, password, password, subscribeNewsletter, address, drmService);
    }

    /**
     * Asynchronous variant used by fillCache. The request is sent only when no non-empty list is
     * cached, and mUserNatures is assigned later, from the response callback rather than before
     * this method returns. Unlike getUserNatures it does not re-apply the current nature from the
     * new list.
     */
    public void getUserNaturesVolley() {
        if (mUserNatures == null || mUserNatures.size() <= 0) {

            RequestManager.getInstance(mApplicationContext).doRequest().getUserNatures(new Response
                    .Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("onResponse(): " + response);
                    try {
                        // getJSONObject throws JSONException when "result" is missing, while
                        // optJSONArray returns null when "natures" is absent or not an array. Both
                        // cases leave mUserNatures unchanged.
                        JSONArray naturesJsonArray = response.getJSONObject("result").optJSONArray("natures");

                        if (naturesJsonArray == null) {
                            Log.e("Cannot retrieve user natures: " + response);
                        } else {
                            mUserNatures = UserManagerImpl.parseUserNatures(naturesJsonArray);
                        }
                    } catch (JSONException e) {
                        Log.e(e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("onErrorResponse(): " + error.getMessage());
                }
            });
        }
    }

    /**
     * A cached list is reused only while it is non-empty; a null or empty cache triggers a
     * blocking fetch. On failure the cache is set to null and null is returned, so callers must
     * handle a null list.
     */
    @Override
    public List<UserNature> getUserNatures() throws IOException {
        List<UserNature> unsList = null;

        // short circuit
        if (mUserNatures != null && mUserNatures.size() > 0)
            return mUserNatures;

        try {
            IoOperationWithTimeout<List<UserNature>> getUserNatureCallable = new IoOperationWithTimeout<>
                    (new GetUserNaturesTask());
            mUserNatures = getUserNatureCallable.perform();

            // if the current user nature exists in the fetched list, set it again with the fetched entry
            // so the connector is updated as well
            UserNature currentUN = getUserNature();
            if (currentUN != null && mUserNatures != null) {
                for (UserNature un : mUserNatures) {
                    // Matches by name only, so the stored nature must have a non-null name.
                    if (currentUN.getName().equals(un.getName())) {
                        setUserNature(un);
                        break;
                    }
                }
            }

        } catch (IOException e) {
            Log.e(this, "Exception while getting the result of the GetUserNaturesTask", e);
            mUserNatures = null;
        }

        unsList = mUserNatures;
        return unsList;
    }

    /**
     * Returns false without doing anything when a nature is already stored. Otherwise the
     * configured connector nature wins and must exist on the server; if none is configured, a lone
     * server nature is taken; else the country is detected. For example, with server natures
     * [x.de] and no configuration, x.de is chosen.
     */
    @Override
    public boolean detectAndSetUserNature() throws IOException {
        // early out
        if (getUserNature() != null) {
            return false;
        }

        List<UserNature> natures = getUserNatures();

        // Testing to have at least one user nature
        if (natures == null || natures.size() < 1) {
            String errorMessage = "Server returned no user natures. Unable to proceed.";
            Log.e(this, errorMessage);
            throw new IOException(errorMessage);
        }

        UserNature correctNature = null;

        String configuredUserNature = connector.getUserNature();
        if (configuredUserNature != null) {
            // There is no break, so if several server entries share the configured name, the last
            // one wins.
            for (UserNature userNature : natures) {
                if (userNature.getName().equals(configuredUserNature)) {
                    correctNature = userNature;
                }
            }
            // the configured user nature has to exist as defined in the config
            if (correctNature == null) {
                String errorMessage = "The configured user nature does not exists.";
                Log.e(this, errorMessage);
                throw new IOException(errorMessage);
            }
        }

        // if there is only 1 nature and it hasn't been set in the config, then set it as the current user nature
        if (correctNature == null && natures.size() == 1) {
            correctNature = natures.get(0);
        }

        if (correctNature != null) {
            // The chosen name is also stored as the preselected nature. The country path sets the
            // preselection only when a nature matches the country code.
            Settings.getInstance(mApplicationContext).setPreselectedUserNature(correctNature.getName());
            setUserNature(correctNature);
        } else {

            Log.i(UserService.class.getName(), "Detecting current country...");

            // These callbacks may run after this method has returned and then call
            // setUsernatureBasedOnCountry again. That call changes nothing once the user is
            // authenticated, and a later location can otherwise replace the nature set from the
            // immediate country code.
            LocalizationUtil.LocationResult locationResult = new LocalizationUtil.LocationResult() {
                @Override
                public void gotLocationString(String countryCode) {
                    setUsernatureBasedOnCountry(countryCode);
                    Log.d(this, "Set country to: " + countryCode);
                }

                @Override
                public void gotLocation(Location location) {
                    try {
                        Geocoder gc = new Geocoder(mApplicationContext);
                        // Asks Geocoder for at most one address at the location and uses that
                        // address's country code.
                        List<android.location.Address> addresses = gc.getFromLocation(location.getLatitude(), location
                                .getLongitude(), 1);
                        // no address known for this location
                        if (addresses == null || addresses.isEmpty()) {
                            return;
                        }
                        android.location.Address cur = (android.location.Address) addresses.get(0);
                        String country = cur.getCountryCode();
                        this.country = country;
                        setUsernatureBasedOnCountry(country);
                        Log.d(this, "Set country to: " + country);
                    } catch (IOException e) {
                        Log.e(this, e.getMessage());
                    }
                }
            };

            // The immediately known country code is applied right away; a null or empty code makes
            // setUsernatureBasedOnCountry fall back to the first nature whose name ends in ".int".
            String currentCountry = LocalizationUtil.getCurrentCountry(mApplicationContext, locationResult);
            Log.i(UserService.class.getName(), "Current country code is: " + currentCountry);
            setUsernatureBasedOnCountry(currentCountry);
        }

        // True only means no nature was stored on entry. In the country path
        // setUsernatureBasedOnCountry may still leave none set, for example when the user is
        // authenticated or the list is null.
        return true;
    }

    /**
     * Updates the current user nature in the connector. It's necessary that the user nature in
     * the connector config has the same value in the same time as the user nature inside
     * this class.
     */
    private void updateUserNature() throws IOException {
        // A missing configured nature raises a RuntimeException rather than an IOException, so it
        // is not turned into a UserServiceException by the IOException handlers in the login
        // methods; both current callers check for a configured nature before calling.
        String currentUserNatureStr = connector.getUserNature();
        // we expect that the user nature is set in the connector config
        if (currentUserNatureStr == null) {
            String message = "The connector configuration does not contain a user nature";
            Log.e(this, message);
            throw new RuntimeException(message);
        }
        List<UserNature> natures = getUserNatures();
        // Testing to have at least one user nature
        if (natures == null || natures.size() < 1) {
            String errorMessage = "Server returned no user natures. Unable to proceed.";
            Log.e(this, errorMessage);
            throw new IOException(errorMessage);
        }
        // The first server entry with the configured name is applied and the method returns; if no
        // entry matches, an IOException is raised.
        for (UserNature userNature : natures) {
            if (userNature.getName().equals(currentUserNatureStr)) {
                setUserNature(userNature);
                return;
            }
        }
        String errorMessage = "The configured user nature does not exists.";
        Log.e(this, errorMessage);
        throw new IOException(errorMessage);
    }

    /**
     * Returns null for unauthenticated users. Connectivity is checked only when a fetch is needed,
     * so a cached user is still returned while offline. A failed fetch returns null and leaves the
     * cache empty, so the next call tries again.
     */
    @Override
    public User getUser() throws IOException {

        if (!isAuthentified()) {
            return null;
        }

        if (mUser == null) {
            if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
                throw new ConnectivityException();
            }
            try {
                IoOperationWithTimeout<User> userRequest = new IoOperationWithTimeout<User>(new GetUserTask());
                mUser = userRequest.perform();
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "Exception while getting the User result", e);
                throw e;
            } catch (IOException e) {
                Log.e(this, "Exception while getting the User result", e);
                mUser = null;
            }
        }

        return mUser;
    }

    @Override
    public UserNature getUserNature() {
        // Read from Settings on each call; this class keeps no copy of the current nature.
        UserNature userNature = Settings.getInstance(mApplicationContext).getUserNature();
        return userNature;
    }

    /**
     * userNature must be non-null, since its name is read for the log line. The nature is written
     * to Settings and to the connector, then the channel cache is invalidated so channel lists are
     * reloaded for the new nature.
     */
    @Override
    public void setUserNature(UserNature userNature) {
        Log.i(this, "Setting user nature: " + userNature.getName());
        Settings.getInstance(mApplicationContext).setUserNature(userNature);
        connector.setUserNature(userNature.getName());
        connector.getDocumentListManager().invalidateChannelCache();
    }

    /**
     * Does nothing for authenticated users or when no nature list is available. Precedence: the
     * first nature whose country code matches case-insensitively and whose name does not end in
     * ".int", then the first ".int" nature, then a random one. For example, with code "de" and
     * natures [a.int (DE), b.de (DE)], b.de is chosen.
     */
    @Override
    public void setUsernatureBasedOnCountry(String countryCode) {
        // only applies to users that are not authenticated
        if (isAuthentified()) {
            return;
        }

        Log.i(this, "Setting user nature based on detected country: " + countryCode);

        List<UserNature> natures;
        try {
            natures = getUserNatures();
            if (natures == null) {
                return;
            }
        } catch (IOException e) {
            Log.e(this, "Can't get list of user natures", e);
            e.printStackTrace();
            return;
        }

        if (countryCode != null && countryCode.length() > 0) {
            // int store is only detected if there is no other store for the country
            for (UserNature n : natures) {
                if (countryCode.equalsIgnoreCase(n.getCountryCode()) && !n.getName().endsWith(".int")) {
                    Settings.getInstance(mApplicationContext).setPreselectedUserNature(n.getName());
                    setUserNature(n);
                    return;
                }
            }
        }

        // Then search for the int store
        for (UserNature n : natures) {
            if (n.getName().endsWith(".int")) {
                // The ".int" and random fallbacks clear the preselected nature, so only a country
                // match leaves a preselection behind.
                Settings.getInstance(mApplicationContext).setPreselectedUserNature(null);
                setUserNature(n);
                return;
            }
        }

        // If int store not found then choose randomly
        int nextInt = this.random.nextInt(natures.size());
        UserNature randomNature = natures.get(nextInt);
        Settings.getInstance(mApplicationContext).setPreselectedUserNature(null);
        setUserNature(randomNature);
    }

    /**
     * false keeps the nature list, which the login paths depend on and which fillCache fills
     * separately; true also drops it so the next getUserNatures call fetches it again.
     */
    @Override
    public void invalidateCache(boolean all) {
        mUser = null;
        mUserSettings = null;
        mValidationBasket = null;
        if (all) {
            mUserNatures = null;
        }
    }

    /**
     * Loads only the missing entries, each through its normal getter. An IOException from one step
     * skips the steps after it and is only logged. The nature list is requested asynchronously, so
     * it may arrive after this method returns.
     */
    @Override
    public void fillCache() {
        try {
            if (mUser == null) {
                getUser();
            }

            if (mUserSettings == null) {
                getUserSettings();
            }

            if (mValidationBasket == null) {
                getValidationBasket();
            }

            if (mUserNatures == null) {
                getUserNaturesVolley();
            }
        } catch (IOException e) {
            Log.e(this, "cannot fill cache", e);
        }
    }

    /**
     * On OK the new user is signed in and, where applicable, the device is activated, then the
     * method returns normally. authentifyUser's result code is not inspected here; only its
     * exceptions propagate. Every other result and any IOException ends in a UserServiceException.
     */
    private void doCreateAccount(String user, String email, String password, String password2,
                                 boolean subscribeNewsletter, Address address, DrmService drmService)
            throws UserServiceException, DRMManager.DRMException {
        // flush the caches before creating the account
        invalidateCache(false);
        UserManager um = connector.getUserManager();

        String errorMessage;
        UserManager.UserCreationResult result;
        try {
            result = um.createUserWithSettings(user, email, password, subscribeNewsletter);

            if (result == UserManager.UserCreationResult.OK) {
                authentifyUser(user, password);
                // the device is only activated for vendor id accounts when the app supports vendor id
                if (mApplication instanceof TxtrApplication && (isVendorIdAccount() && ((TxtrApplication) mApplication)
                        .getAppConfig().isVendorIdEnabled()))
                    authentifyDevice(user, password, drmService);

                // return to abort the further execution
                return;

            } else {
                // Known rejection codes map to their own localized message. Any other code gets
                // the combined text "<internal error>: <account creation failed>", which is also
                // used for IOException.
                switch (result) {
                    case USERNAME_TOO_SHORT:
                        errorMessage = mApplicationContext.getString(R.string.messageUsernameTooShort);
                        break;
                    case USERNAME_TOO_LONG:
                        errorMessage = mApplicationContext.getString(R.string.messageUsernameTooLong);
                        break;
                    case USERNAME_CONTAINS_INVALID_CHARACTERS:
                        errorMessage = mApplicationContext.getString(R.string.messageUsernameContainsInvalidChars);
                        break;
                    case USERNAME_STARTS_WITH_INVALID_CHARACTER:
                        errorMessage =
                                mApplicationContext.getString(R.string.messageUsernameStartsWithInvalidChar);
                        break;
                    case USERNAME_IN_USE:
                        errorMessage = mApplicationContext.getString(R.string.messageUsernameInUse);
                        break;
                    case PASSWORD_INVALID:
                        errorMessage = mApplicationContext.getString(R.string.messagePasswordInvalid);
                        break;
                    case PASSWORD_TOO_SHORT:
                        errorMessage = mApplicationContext.getString
                                (R.string.messageTitlePasswordTooShort);
                        break;
                    case PASSWORDS_DO_NOT_MATCH:
                        errorMessage = mApplicationContext.getString(R.string.messagePasswordsDontMatch);
                        break;
                    default:
                        errorMessage = mApplicationContext.getString(R.string.messageInternalError) + ": " +
                                mApplicationContext.getString(R.string
                                        .messageAccountCreationFailed);
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot create the account", e);
            errorMessage = mApplicationContext.getString(R.string.messageInternalError) + ": " +
                    mApplicationContext.getString(R.string.messageAccountCreationFailed);
        }
        // Reached for every non-OK creation result and for IOException, since the success branch
        // returns before this line.
        throw new UserServiceException(errorMessage);
    }

    /**
     * If the connector throws, the exception propagates and the cached basket is kept; the basket
     * cache is cleared only after a successful delete.
     */
    @Override
    public void deletePaymentMethod() throws IOException {
        connector.getUserManager().deletePaymentMethod();
        // reset the cache to get the new payment settings
        mValidationBasket = null;
    }

    /**
     * True only when a nature is stored, that nature enables vendor id, and the app config enables
     * it too.
     */
    @Override
    public boolean isVendorIdEnabled() {
        // make sure that the Vendor ID support should be enabled in the app
        // as well as in the user nature.
        boolean isVendorIdEnabled = false;
        UserNature userNature = getUserNature();
        AppConfig appConfig = ((TxtrApplication) mApplication).getAppConfig();

        isVendorIdEnabled = (userNature != null && userNature.isVendorIdEnabled() && appConfig.isVendorIdEnabled());
        Log.i(this, "Vendor ID enabled for User Nature and App: " + isVendorIdEnabled);
        return isVendorIdEnabled;
    }

    /**
     * More than one server nature means multi-store; a null list or an IOException counts as
     * single-store.
     */
    @Override
    public boolean isMultiStoreEnabled() {

        try {
            List<UserNature> natures = getUserNatures();
            return natures != null && natures.size() > 1;

        } catch (IOException e) {
            Log.e(this, "can't get usernatures", e);
        }

        return false;
    }

    /**
     * Returns null when the connector throws IOException, otherwise the server's result code for
     * the current token.
     */
    @Override
    public UserManager.EmailChangeResultCode requestEmailVerification() {
        UserManager.EmailChangeResultCode result = null;
        try {
            UserManager um = connector.getUserManager();

            result = um.requestEmailVerification(connector.getCurrentUserToken());
        } catch (IOException e) {
            Log.e(this, "Error verifying the email ", e);
        }
        return result;
    }

    /**
     * Like requestEmailVerification, but for an explicit user id and password; an IOException
     * gives null.
     */
    @Override
    public UserManager.EmailChangeResultCode requestUserEmailVerification(long userID, String password, String email) {
        UserManager.EmailChangeResultCode result = null;
        try {
            UserManager um = connector.getUserManager();
            result = um.requestUserEmailVerification(userID, password, email);
        } catch (IOException e) {
            Log.e(this, "Error requestingUserEmailVerification: ", e);

        }
        return result;
    }

    /**
     * The connector expects the user id after the external credentials, in a different order from
     * this method's parameters. An IOException gives null.
     */
    @Override
    public UserManager.EmailChangeResultCode requestUserEmailVerificationWithExternalCredentials(long userID, String
            authenticationServiceName, String fbUserId, String fbToken,
                                                                                     String email) {
        UserManager.EmailChangeResultCode result = null;
        try {
            UserManager um = connector.getUserManager();
            result = um.requestUserEmailVerificationWithExternalCredentials(authenticationServiceName,
                    fbUserId, fbToken, userID, email);
        } catch (IOException e) {
            Log.e(this, "Error requestingUserEmailVerification: ", e);
        }
        return result;
    }


    /**
     * Always fetches fresh data; mUserBeagleSettings only records the latest result and is null
     * after a failure. Unlike the set and remove methods, there is no authentication check before
     * the call.
     */
    @Override
    public BeagleResult getBeaglePairingData() throws IOException {
        mUserBeagleSettings = null;
        try {
            BeagleManager um = connector.getBeagleManager();
            mUserBeagleSettings = um.getBeaglePairingData(connector.getCurrentUserToken());
        } catch (AuthenticationInvalidTxtrException e) {
            Log.e(this, "Error getting Beagle pairing data: ", e);
            throw e;
        } catch (IOException e) {
            Log.e(this, "Error getting Beagle pairing data: ", e);
            mUserBeagleSettings = null;
        }
        return mUserBeagleSettings;
    }

    /**
     * USER_NOT_AUTHENTICATED is returned both when the user is not signed in and when a
     * non-authentication IOException occurs, because the default is left in place.
     */
    @Override
    public BeagleManager.BeaglePairResult setBeaglePairingData(String bluetoothID, String pairingID) throws IOException {
        BeagleManager.BeaglePairResult result = BeagleManager.BeaglePairResult.USER_NOT_AUTHENTICATED;
        if (isAuthentified()) {
            try {
                BeagleManager um = connector.getBeagleManager();
                result = um.setBeaglePairingData(connector.getCurrentUserToken(), bluetoothID, pairingID);
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "Error setting Beagle pairing data: ", e);
                throw e;
            } catch (IOException e) {
                Log.e(this, "Error setting Beagle pairing data: ", e);
            }
        }
        return result;
    }

    /**
     * Silently does nothing for unauthenticated users; only authentication failures reach the
     * caller, and other IOExceptions are logged.
     */
    @Override
    public void removeBeaglePairingData() throws IOException {
        if (isAuthentified()) {
            try {
                BeagleManager um = connector.getBeagleManager();
                um.removeBeaglePairingData(connector.getCurrentUserToken());
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "Error removing Beagle pairing data: ", e);
                throw e;
            } catch (IOException e) {
                Log.e(this, "Error removing Beagle pairing data: ", e);
            }
        }
    }

    /**
     * Has no connectivity check or nature step and does not refill the caches. SUCCESS and
     * EMAIL_VERIFICATION_DEADLINE_EXPIRED are returned; any other result, including null, throws
     * with the message chosen from the app config. The task stores credentials only for SUCCESS.
     */
    @Override
    public AuthentificationResult authentifyExternalUser(String userNature, String serviceName, String
            facebookUserID, String facebookAccessToken,
                                                         boolean sticky)
            throws UserServiceException {
        AuthentificationResult authResult;

        // flush the caches before authenticating
        invalidateCache(false);
        try {
            IoOperationWithTimeout<AuthentificationResult> authentificationWithTimeout = new
                    IoOperationWithTimeout<AuthentificationResult>
                    (
                            new AuthentificationExternalUserTask(userNature, serviceName,
                                    facebookUserID, facebookAccessToken, sticky), LOGIN_TIMEOUT_MILLIES
                    );

            authResult = authentificationWithTimeout.perform();

        } catch (IOException e) {
            if (e instanceof IoTimeoutException) {
                throw new UserServiceTimeoutException(mApplicationContext.getString(R.string.messageLoginTimeout));
            }
            Throwable cause = e.getCause();
            Log.e(this, e.getMessage(), cause);
            throw new UserServiceException(mApplicationContext.getString(R.string.messageActionFailed));
        }

        if (authResult != null && (authResult.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS
                || authResult.getResultCode() == AuthentificationResult.AuthResultCode.EMAIL_VERIFICATION_DEADLINE_EXPIRED)) {
            return authResult;
        } else {
            if (((TxtrApplication) mApplication).getAppConfig().isSignupWithEmailEnabled() && !((TxtrApplication)
                    mApplication).getAppConfig().isMigrateToSignupWithEmailEnabled()) {
                throw new UserServiceException(mApplicationContext.getString(R.string
                        .messageLoginFailedSignupWithEmail));
            } else {
                throw new UserServiceException(mApplicationContext.getString(R.string.messageLoginFailed));
            }
        }
    }

    /**
     * Any IOException, timeouts included, is reported as a null result rather than an exception,
     * and non-success results are returned unchanged.
     */
    @Override
    public AuthentificationResult authenticateWithExternalCredentials(String userNature, String serviceName,
                                                                      String customerID, String authCode, boolean
                                                                              sticky) throws
            UserServiceException {
        invalidateCache(false);
        AuthentificationResult authResult = null;
        try {
            IoOperationWithTimeout<AuthentificationResult> authentificationWithTimeout = new
                    IoOperationWithTimeout<AuthentificationResult>(
                    new AuthentificationExternalUserCredentialsTask(userNature, serviceName, customerID, authCode,
                            sticky), LOGIN_TIMEOUT_MILLIES);
            authResult = authentificationWithTimeout.perform();
        } catch (IOException e) {
            // a failed authentication is reported as null
        }
        return authResult;
    }

    /**
     * @return return the settings. For unauthentified users, will return <code>null</code>
     * @throws IOException
     */
    private Map<String, String> getUserSettings() throws IOException {
        Map<String, String> unsMap = null;

        if (!isAuthentified()) {
            return null;
        }

        // Same caching rules as getUser: fetch only when the cache is empty, rethrow
        // authentication failures, and cache null after other IOExceptions so the next call
        // retries.
        if (mUserSettings == null) {
            try {
                IoOperationWithTimeout<Map<String, String>> userSettingsRequest = new
                        IoOperationWithTimeout<Map<String, String>>(new GetUserSettingsTask());
                mUserSettings = userSettingsRequest.perform();
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "Exception while getting the User Settings result", e);
                throw e;
            } catch (IOException e) {
                Log.e(this, "Exception while getting the User Settings result", e);
                mUserSettings = null;
            }
        }
        unsMap = mUserSettings;

        return unsMap;
    }

    /**
     * Sign-in by user name and password. call reads getResultCode without a null check, so the
     * connector must return a result; the credentials are stored only on SUCCESS.
     */
    private class AuthentificationTask implements Callable<AuthentificationResult> {

        private final String user;
        private final String password;

        private AuthentificationTask(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        public AuthentificationResult call() throws Exception {
            AuthentificationResult result = connector.getAuthentificationManager().authenticateUserByName(user,
                    password, true);

            if (result.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS) {
                setAuthentification(result.getAuthenticatedUserName(), result.getToken());
            }

            return result;
        }

        /**
         * commit writes synchronously and returns whether the write succeeded; that flag is only
         * logged, so a failed write does not fail the login.
         */
        private void setAuthentification(final String user, final String token) {
            boolean resultWriteToPrefs = getAuthentificationPreferences().edit().putString("user", user)
                    .putString("token", token).commit();
            Log.i(TAG, "Write authentication result : " + resultWriteToPrefs);
        }

    }

    /**
     * Same pattern for an external authentication service. A null result is passed through, and
     * credentials are stored only for SUCCESS, not for EMAIL_VERIFICATION_DEADLINE_EXPIRED.
     */
    private class AuthentificationExternalUserTask implements Callable<AuthentificationResult> {

        private final String userNature;
        private final String serviceName;
        private final String facebookUserID;
        private final String facebookAccessToken;
        private final boolean sticky;

        private AuthentificationExternalUserTask(String userNature, String serviceName,
                                                 String facebookUserID, String facebookAccessToken, boolean
                                                         sticky) throws IOException {
            this.userNature = userNature;
            this.serviceName = serviceName;
            this.facebookUserID = facebookUserID;
            this.facebookAccessToken = facebookAccessToken;
            this.sticky = sticky;
        }

        @Override
        public AuthentificationResult call() throws Exception {
            AuthentificationResult result = connector.getAuthentificationManager().authenticateExternalUser
                    (userNature, serviceName, facebookUserID, facebookAccessToken, sticky);

            if (result != null && result.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS) {
                setAuthentification(result.getAuthenticatedUserName(), result.getToken());
            }

            return result;
        }

        private void setAuthentification(final String user, final String token) {
            boolean resultWriteToPrefs = getAuthentificationPreferences().edit().putString("user", user)
                    .putString("token", token).commit();
            Log.i(TAG, "Write authentication result : " + resultWriteToPrefs);

        }

    }

    /**
     * Same pattern for external customer credentials with an authorization code; credentials are
     * stored only for SUCCESS.
     */
    private class AuthentificationExternalUserCredentialsTask implements Callable<AuthentificationResult> {

        private final String userNature;
        private final String serviceName;
        private final String customerID;
        private final String authCode;
        private final boolean sticky;

        private AuthentificationExternalUserCredentialsTask(String userNature, String serviceName, String  customerID,
                                                            String authCode, boolean sticky) throws IOException {
            this.userNature = userNature;
            this.serviceName = serviceName;
            this.customerID = customerID;
            this.authCode = authCode;
            this.sticky = sticky;
        }

        @Override
        public AuthentificationResult call() throws Exception {
            AuthentificationResult result =
                    connector.getAuthentificationManager().authenticateExternalCredentials(userNature, serviceName,
                            customerID,
                            authCode, sticky);

            if (result != null && result.getResultCode() == AuthentificationResult.AuthResultCode.SUCCESS) {
                setAuthentification(result.getAuthenticatedUserName(), result.getToken());
            }

            return result;
        }

        private void setAuthentification(final String user, final String token) {
            boolean resultWriteToPrefs = getAuthentificationPreferences().edit().putString("user", user)
                    .putString("token", token).commit();
            Log.i(TAG, "Write authentication result : " + resultWriteToPrefs);
        }

    }

    /**
     * An IOException from the store manager is caught here and becomes a null basket, so
     * getValidationBasket sees a null result rather than an exception.
     */
    private class GetValidationBasketTask implements Callable<Basket> {

        @Override
        public Basket call() throws Exception {
            Basket basket = null;

            try {
                basket = connector.getStoreManager().createNewValidationBasket();
            } catch (IOException e) {
                Log.e(this, "Cannot get the validation basket", e);
            }

            return basket;
        }

    }

    /**
     * Exceptions propagate out of call, which lets getUser handle authentication failures
     * separately from other IO errors.
     */
    private class GetUserTask implements Callable<User> {

        @Override
        public User call() throws Exception {
            return connector.getUserManager().getUser();
        }

    }

    /**
     * Returns null instead of throwing when the connector fails, and getUserNatures caches that
     * null.
     */
    private class GetUserNaturesTask implements Callable<List<UserNature>> {

        @Override
        public List<UserNature> call() throws Exception {
            List<UserNature> unsList = null;

            try {
                unsList = connector.getUserManager().getUserNatures();
            } catch (IOException e) {
                Log.e(this, "Cannot get the list of user natures", e);
            }

            return unsList;
        }

    }

    /**
     * Exceptions propagate so that getUserSettings can rethrow authentication failures.
     */
    private class GetUserSettingsTask implements Callable<Map<String, String>> {

        @Override
        public Map<String, String> call() throws Exception {
            return connector.getUserManager().getUserSettings();
        }

    }

}
