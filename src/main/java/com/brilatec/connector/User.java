package com.brilatec.connector;

import java.util.Date;

/**
 * Reification of a user.
 */
public interface User {

    /**
     * @return the ID of the user account.
     */
    public long getUserID();
    
    /**
     * @return the user nature as {@link String}.
     */
    public String getUserNature();
    
    /**
     * @return the name of the user.
     */
    public String getUserName();

    /**
     * @return the EMail address of the user.
     */
    public String getEmail();
    
    /**
     * @return null or a new email which was not yet verified
     */
    public String getPendingVerificationEmail();
    
    /**
     * @return the date when e-mail verification expires.
     */
    public Date getEmailVerificationDeadline();
    
    /**
     * @return the date when the password expires
     */
    public Date getPasswordExpiration();
    
    /**
     * @return verification state which indicates that the email address is verified.
     */
    public boolean isEmailVerified();
    
    /**
     * @return whether the user is disabled.
     */
    public boolean isDisabled();
}
