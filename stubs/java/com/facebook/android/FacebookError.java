/*
 * Stand-in for com.facebook.android.FacebookError of the legacy Facebook Android SDK, which no
 * registry serves as such.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
