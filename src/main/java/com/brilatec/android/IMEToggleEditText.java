/*
 * EditText that takes the Back key release before the soft keyboard sees it. It passes the release
 * to the hosting Activity's onKeyDown and reports it as consumed.
 */
package com.brilatec.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText implementation that forwards a released Back-Key to the hosting
 * Activity before the Soft Keyboard (IME) gets it.
 */
public class IMEToggleEditText extends EditText {

    public IMEToggleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMEToggleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IMEToggleEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        // Back presses (ACTION_DOWN) and all other keys return false, so the keyboard still
        // handles them.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // The view's context must be an Activity; a wrapped context makes this cast throw.
            Activity activity = (Activity)getContext();
            activity.onKeyDown(keyCode, event);
            isConsumed = true;
        }

        return isConsumed;
    }
}
