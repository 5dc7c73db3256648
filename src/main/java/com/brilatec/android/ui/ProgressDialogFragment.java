/*
 * Shows a non-cancelable indeterminate ProgressDialog whose message is a string resource id set
 * through setText, and keeps that id across recreation through the saved instance state.
 */
package com.brilatec.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.brilatec.android.TxtrBaseDialogFragment;

public class ProgressDialogFragment extends TxtrBaseDialogFragment {

    private static final String KEY_MESSAGE_RES_ID = "message_res_id";

    private int mMessageResId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // If the key is missing, the current field value is kept.
            mMessageResId = savedInstanceState.getInt(KEY_MESSAGE_RES_ID, mMessageResId);
        }
        ProgressDialog d = new ProgressDialog(context);
        d.setIndeterminate(true);
        // setText must supply a valid id before the dialog is created, because getString resolves
        // it here.
        d.setMessage(getString(mMessageResId));
        d.setCancelable(false);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MESSAGE_RES_ID, mMessageResId);
    }

    public void setText(int txtId) {
        mMessageResId = txtId;
    }

    public void onKey() {
        // Intentionally left blank. No key handling.
    }
}
