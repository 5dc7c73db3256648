/*
 * Stand-in for com.facebook.android.DialogError of the legacy Facebook Android SDK, which no
 * registry serves as such. The stand-in sign-in shows no dialog, so nothing raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
