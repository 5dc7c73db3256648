package com.brilatec.connector;

import com.brilatec.entities.UserNature;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This interface is a simple access point to access Txtr users.
 */
public interface UserManager {

    void deactivateUser(String userName, String password) throws IOException;

    void deleteUser(String userName, String password) throws IOException;
    
    User getUser() throws IOException;

    Map<String, String> getUserSettings() throws IOException;

    /**
     * Returns a result code instead of throwing for validation problems. IOException is left for
     * transport errors.
     */
    UserCreationResult createUserWithSettings(String userName, String password, String email, boolean isTermsAndConditionsAccepted) throws IOException;

    /**
     * Saves user settings that came from method {@link #getUserSettings()} optionally after user modification.
     * 
     * @param settings the settings to save
     * @param isTermsAndConditionsAccepted set to true if the user has accepted the terms and conditions
     */
    UserUpdateBillingAddressResult saveUserSettings(Map<String, String> settings, boolean isTermsAndConditionsAccepted) throws IOException;

    /**
     * This getter and its setter declare no IOException, unlike the other user calls here.
     */
    boolean getUserMessagingEmailProperty();

    boolean setUserMessagingEmailProperty(String email, boolean isEnabled);

    List<UserNature> getUserNatures() throws IOException;

    void requestPasswordResetByNature(String userName, String nature) throws IOException;

    void clearUserSettings() throws IOException;

    void deletePaymentMethod() throws IOException;

    /**
     * Takes both currentPassword and oldPassword besides newPassword. SUCCESS is the only code in
     * PasswordChangeResultCode that means the change went through.
     */
    PasswordChangeResultCode changePassword(String currentPassword, String oldPassword, String newPassword) throws IOException;

    EmailChangeResultCode changeEmailAddress(String email, String password, String nature) throws IOException;

    EmailChangeResultCode requestEmailVerification(String nature) throws IOException;

    EmailChangeResultCode requestUserEmailVerification(long userID, String newEmail, String nature) throws IOException;

    /**
     * Requests an e-mail verification for a user authenticated with external credentials.
     * 
     * @param userNature
     * @param serviceName
     * @param fb_serviceToken
     * @param userID
     * @param newEmail
     * @return EmailChangeResult
     * @throws IOException
     */
    EmailChangeResultCode requestUserEmailVerificationWithExternalCredentials(String userNature, String serviceName, String fb_serviceToken, long userID, String newEmail) throws IOException;

    /**
     * OK is the only success value. FAILURE is the catch-all for anything not covered by a
     * specific username or password code.
     */
    enum UserCreationResult {
    OK, USERNAME_TOO_SHORT, USERNAME_TOO_LONG, USERNAME_CONTAINS_INVALID_CHARACTERS, USERNAME_STARTS_WITH_INVALID_CHARACTER, USERNAME_IN_USE, PASSWORD_INVALID, PASSWORD_TOO_SHORT,
    PASSWORDS_DO_NOT_MATCH, FAILURE
    };

    /**
     * Result of {@link #saveUserSettings(Map, boolean)} method
     */
    enum UserUpdateBillingAddressResult {
    /**
     * Only two outcomes, so a caller gets no detail on why saving failed.
     */
    OK, FAILURE
    };

    enum EmailChangeResultCode {
    /**
     * SUCCESS and SUCCESS_PENDING_CONFIRMATION are distinct, so callers checking only SUCCESS miss
     * the pending case.
     */
    EMAIL_CANNOT_BE_DELETED, EMAIL_IN_USE, LOCKEDOUT, PASSWORD_EXPIRED, PASSWORD_MISMATCH, SUCCESS, SUCCESS_PENDING_CONFIRMATION
    }

    enum PasswordChangeResultCode {
    LOCKEDOUT, PASSWORD_EXPIRED, PASSWORD_MISMATCH, PASSWORD_UNACCEPTABLE, SUCCESS
    }
}
