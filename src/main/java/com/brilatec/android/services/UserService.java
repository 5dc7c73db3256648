package com.brilatec.android.services;

import com.brilatec.android.renderer.DRMManager;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.Basket;
import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.BeagleResult;
import com.brilatec.connector.User;
import com.brilatec.connector.UserManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Address;
import com.brilatec.entities.UserNature;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Account, authentication, billing, pairing and device operations for the current user.
 */
public interface UserService {

    public static final String DRM_SALT = "drm_device_id";

    void fillCache();

    void invalidateCache(boolean hard);

    AuthentificationResult authentify(String login, String pwd, DrmService drmService)
            throws UserServiceException;

    void createAccount(String firstName, String lastName, String email, String pwd,
            boolean optIn, DrmService drmService) throws UserServiceException, DRMManager.DRMException;

    void createAccount(String nickName, String email, String pwd,
                       boolean optIn, Address billingAddress, DrmService drmService)
            throws UserServiceException, DRMManager.DRMException;

    void logout(DrmService drmService);

    String getEmailAddress();

    String getUserName();

    UserNature getUserNature();

    String getToken();

    boolean cleanToken();

    boolean isAuthentified();

    boolean reAuthentified();

    String getNameSpace();

    void setUserNature(UserNature nature);

    List<UserNature> getUserNatures() throws IOException;

    void setUsernatureBasedOnCountry(String countryCode);
    
    boolean isMultiStoreEnabled();

    /**
     * A rejected change is reported through the result code. Only an invalid authentication is
     * thrown.
     */
    UserManager.PasswordChangeResultCode changeCurrentPassword(String pwd, String confirmationPwd,
            String newPwd) throws AuthenticationInvalidTxtrException;

    BeagleResult getBeaglePairingData() throws IOException;

    BeagleManager.BeaglePairResult setBeaglePairingData(String countryCode, String mailOrNickName)
            throws IOException;

    void removeBeaglePairingData() throws IOException;

    /**
     * Fetch from TXTR server authentication token based on email address and password
     * 
     * @param email
     * @param pwd
     * @throws UserServiceException 
     */
    AuthentificationResult authentifyUser(String email, String pwd) throws UserServiceException;

    /**
     * Fetch from TXTR server an authentication token based on external access credential that has
     * been provided by another service allowing an account to be generated based on user information
     * 
     * @param token
     * @param email
     * @param provider
     * @param info
     * @param registerUser
     * @throws UserServiceException 
     */
    AuthentificationResult authentifyExternalUser(String token, String email,
            String provider, String info, boolean registerUser) throws UserServiceException;

    
    /**
     * Fetch from TXTR server an authentication token based on external access credential that has
     * been provided by another service allowing an account to be generated based on user information
     *
     * @param token
     * @param email
     * @param provider
     * @param info
     * @param registerUser
     * @throws UserServiceException
     */
    AuthentificationResult authenticateWithExternalCredentials(String token, String email,
                                                               String provider, String info, boolean registerUser) throws UserServiceException;
    /**
     * These report the outcome as a result code and declare no checked exception.
     */
    UserManager.EmailChangeResultCode requestEmailVerification();
    UserManager.EmailChangeResultCode requestUserEmailVerification(long userId, String name,
                                                              String email);
    UserManager.EmailChangeResultCode requestUserEmailVerificationWithExternalCredentials(long userId, String name,
                                                                              String email, String provider, String info);

    /**
     * Checked exception for user operations. The wrapping constructors keep the cause for callers.
     */
    public class UserServiceException extends Exception{

		/**
		 * Fixed so serialized instances stay readable. Changing it breaks deserializing ones
		 * written earlier.
		 */
		private static final long serialVersionUID = 2723505571902314430L;

		public UserServiceException() {
			super();
		}
        
		public UserServiceException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);		
		}

		public UserServiceException(String detailMessage) {
			super(detailMessage);
		}

		public UserServiceException(Throwable throwable) {
			super(throwable);
		}
    }
    
    /**
     * A subtype, so a catch of UserServiceException also catches timeouts. Catch this one first to
     * handle timeouts separately.
     */
    public class UserServiceTimeoutException extends UserServiceException {

		private static final long serialVersionUID = 168080465939416412L;

        public UserServiceTimeoutException(String detailMessage) {
            super(detailMessage);
            
        }
    }
    
    /**
     * @return true if the provided user account is a legacy Vendor ID
     *         account
     */
    boolean isVendorIdAccount();
    
    /**
     * @return true if legacy Vendor ID is tolerated by the current Application
     */
    boolean isVendorIdEnabled();
    
    /**
     * @return true if the Vendor Id related properties has been updated successfully
     */
    public boolean setVendorIdAccountInfo(boolean vendorIdAccount);
    
    /** 
     * Set Automatique notification property on the current user
     * @param notification
     * @param checkUserRead
     */
    boolean setUserMessagingEmailProperty(String notification, boolean checkUserRead);
    
    /** 
     * Get Automatique notification property for the current user
     */
    boolean getUserMessagingEmailProperty();
    
    /**
     * @return User detailed information with billingAddress
     */
    User getUser() throws IOException;
    
    /**
     * Like the other billing and payment queries, this may need the server and declares
     * IOException.
     */
    boolean isBillingAddressProvided() throws IOException;
    
    Map<String, String> getBillingAddress() throws IOException;
    
    String getBillingAddressSnippet() throws IOException;
    
    String getPaymentMethod() throws IOException;
    
    boolean isPaymentMethodVerified() throws IOException;

    /**
     * The result code is the only failure signal, since no checked exception is declared.
     */
    UserManager.EmailChangeResultCode changeEmailAddress(String email, String pwd);
    
    void deletePaymentMethod() throws IOException;

    UserManager.UserUpdateBillingAddressResult setBillingAddress(String firstName, String lastName,
            String streetName, String streetNumber, String postalCode, String city,
            String country, String countryState, boolean setAsDefaultAddress) throws IOException;
    
    boolean detectAndSetUserNature() throws IOException;
    
    Basket getValidationBasket() throws IOException;

    /**
     * Overload with a preview flag. The no-argument version above leaves the choice to the
     * implementation.
     */
    Basket getValidationBasket(boolean preview) throws IOException;
    
    /**
     * Authentify a Device 
     * 
     * @param deviceName
     * @param userSalt
     * @param drmService
     * @throws UserServiceException 
     */
    void authentifyDevice(String deviceName, String userSalt, DrmService drmService) throws UserServiceException, DRMManager.DRMException;

    /**
     * Reset a password for a user given by its user nature.
     *
     * @param userNature
     * @param eMail The user's e-mail address.
     * @throws IOException In case connection problems occurred.
     */
    public void requestPasswordResetByNature(String userNature, String eMail) throws IOException;
}
