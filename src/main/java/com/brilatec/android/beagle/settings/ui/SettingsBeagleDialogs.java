/*
 * Builds the device-settings dialogs on the activity's support fragment manager and forwards their
 * button presses to one DialogActionListener. Each show method does nothing once recycle has
 * cleared the activity. Each button callback checks the listener at click time, so the listener
 * can be set or replaced after a dialog is already showing. Two dialogs are kept in fields so they
 * can be closed later: the latest progress dialog, closed by dismissProgressDialog, and the
 * searching dialog without retry, closed by dismissSearchingBeagleDialog.
 */
package com.brilatec.android.beagle.settings.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.beagle.R;
import com.brilatec.android.ui.ProgressDialogFragment;

public class SettingsBeagleDialogs {

    private FragmentActivity mActivity;
    private DialogActionListener mActionListener;
    /**
     * Holds only the most recently shown progress dialog; both progress show methods overwrite it,
     * so an earlier one can no longer be closed through dismissProgressDialog.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Set only for the searching dialog shown without retry; the retry variant is shown but never
     * stored here.
     */
    private TxtrAlertDialogFragment mSearchingBeagleDialog;
    
    /**
     * The activity is kept until recycle and is both the guard for every show method and the
     * source of the fragment manager.
     */
    public SettingsBeagleDialogs(FragmentActivity activity) {
        mActivity = activity;
    }

    public void setDialogActionListener(DialogActionListener listener) {
        mActionListener = listener;
    }
    
    /**
     * The dialog is not cancelable, so it stays until dismissProgressDialog is called.
     */
    public void showGettingBeagleDeviceInfoDialog() {
        if (mActivity != null) {
            mProgressDialog = new ProgressDialogFragment();
            mProgressDialog.setText(R.string.beagle_settings_action_dialog_info);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show(mActivity.getSupportFragmentManager(), "DisconnectingBeagleDialog");
        }
    }
    
    public void showSelectBeagleFontSizeDialog(String[] fontSizes, int currFontSizeIdx) {
        if (mActivity != null) {
            // The dialog receives a copy of the caller's array rather than the array itself.
            String[] fonts_options_all = new String[fontSizes.length];
            System.arraycopy(fontSizes, 0, fonts_options_all, 0, fontSizes.length);
            
            // Declared final so the OK callback below can read the selection from it.
            final TxtrAlertDialogFragment fontSizeDialog = new TxtrAlertDialogFragment(mActivity);
            
            DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        // The selected index is read when OK is pressed, not when the dialog is
                        // built, so it reflects the item chosen in the list.
                        mActionListener.onSetBeagleFontSize(fontSizeDialog.getSelected());
                    }
                }
            };
            
            fontSizeDialog.setTitle(R.string.FontSizeBeagle);
            fontSizeDialog.setButtons(R.string.buttonLabelOk, okAction, R.string.buttonLabelCancel, null);
            fontSizeDialog.setCancelable(true);
            // The item listener is null, so picking an item only moves the choice; nothing reaches
            // the listener until OK, and Cancel sends nothing.
            fontSizeDialog.setSingleChoiceItems(fonts_options_all, currFontSizeIdx, null);
            
            fontSizeDialog.show(mActivity.getSupportFragmentManager(), "SelectBeagleFontSizeDialog");
        }

    }
    
    public void showPairBeagleBlockedDialog(int seconds) {
        if (mActivity != null) {
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);

            dialog.setTitle(R.string.newBeaglePairingBlockedTitle);
            
            // Integer division truncates: 7199 seconds gives 1 hour, and any value under 3600
            // gives 0.
            int hours = seconds / 3600;
            dialog.setMessage(mActivity.getString(
                    R.string.newBeaglePairingBlocked, hours));

            dialog.setPositiveButton(R.string.buttonLabelOk, null);
            dialog.show(mActivity.getSupportFragmentManager(), "PairBeagleBlockedDialog");
        }
    }
    
    /**
     * Same non-cancelable progress pattern as the device info dialog, and it replaces the stored
     * progress dialog.
     */
    public void showPairBeagleDialog() {
        if (mActivity != null) {
            mProgressDialog = new ProgressDialogFragment();
            mProgressDialog.setText(R.string.connectingDialogText);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show(mActivity.getSupportFragmentManager(), "PairBeagleDialog");
        }
    }
    
    /**
     * Its positive button leads to the system Bluetooth settings through onGotoBluetoothSettings.
     */
    public void showPairBeagleInfoDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener gotoSettingsAction = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        mActionListener.onGotoBluetoothSettings();
                    }
                }
            };
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTexts(R.string.preferenceConnectToBeagle, R.string.pairingThroughSystemSettingsDialogText);
            dialog.setButtons(R.string.pairingThroughSystemSettingsButton, gotoSettingsAction, R.string.buttonLabelCancel,null);
            dialog.show(mActivity.getSupportFragmentManager(), "PairBeagleInfoDialog");
        }
    }
    
    /**
     * Wired like the pairing info dialog, with the same button action, and differs only in its
     * texts and tag.
     */
    public void showMultipleBeagleFoundErrorDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener gotoSettingsAction = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        mActionListener.onGotoBluetoothSettings();
                    }
                }
            };
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTexts(R.string.multipleBeaglesDialogHeader, R.string.multipleBeaglesDialogText);
            dialog.setButtons(R.string.pairingThroughSystemSettingsButton, gotoSettingsAction, R.string.buttonLabelCancel,null);
            dialog.show(mActivity.getSupportFragmentManager(), "MultipleBeagleFoundErrorDialog");
        }
    }
    
    /**
     * The positive button leads to the library; the negative one, labelled OK, only closes the
     * dialog.
     */
    public void showSuccessfulPairedDialog() {
        if (mActivity != null) {
            DialogInterface.OnClickListener gotoLibraryAction = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mActionListener != null) {
                        mActionListener.onGotoLibrary();
                    }
                }
            };
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTexts(R.string.connectedDialogTitle, R.string.connectedDialogText);
            dialog.setPositiveButton(R.string.goto_library_button, gotoLibraryAction);
            dialog.setNegativeButton(R.string.buttonLabelOk, null);
            dialog.show(mActivity.getSupportFragmentManager(), "SuccessfulPairedDialog");
        }
    }
    
    /**
     * The field is cleared after dismissing, so a second call does nothing.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * With tryagain false the dialog shows a progress animation, has one Cancel button, cannot be
     * cancelled by back or outside touch, and is stored. With tryagain true the animation is
     * hidden, the title changes, Try again and Cancel buttons are set, it can be cancelled, and it
     * is not stored.
     */
    public void showSearchingBeagleDialog(final boolean tryagain) {
        
        // Closing the stored dialog first keeps at most one stored searching dialog on screen; a
        // shown retry dialog is never stored, so this does not close it.
        dismissSearchingBeagleDialog();
        
        if (mActivity != null) {
            DialogInterface.OnClickListener cancelAction = 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is cleared before notifying, so a later
                        // dismissSearchingBeagleDialog does not try to dismiss a dialog the button
                        // has already closed.
                        mSearchingBeagleDialog = null;
                        if (mActionListener != null) {
                            mActionListener.onSearchingBeagleCanceled();
                        }
                    }
                };
                
            TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
            dialog.setTitle(R.string.reconnecting_title);
            dialog.setCancelable(tryagain);
            dialog.setPositiveButton(R.string.buttonLabelCancel, cancelAction);
            View v = View.inflate(mActivity, R.layout.partnering_dialog, null);
            
            if (tryagain) {
                v.findViewById(R.id.progress_animation).setVisibility(View.GONE);

                DialogInterface.OnClickListener tryAgainAction = 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mActionListener != null) {
                                mActionListener.onSearchingBeagleAgain();
                            }
                        }
                    };
                    
                dialog.setTitle(R.string.reconnecting_failed_title);
                // Both buttons are set here for the retry case, and Cancel keeps the same
                // cancelAction as the plain dialog.
                dialog.setButtons(R.string.tryagain_button, tryAgainAction, R.string.buttonLabelCancel, cancelAction);
            }
            
            dialog.setView(v);
            if (!tryagain) {
                dialog.show(mActivity.getSupportFragmentManager(), "SearchingBeagleDialog");
                // The reference is stored after show so that dismissSearchingBeagleDialog can
                // close this dialog later.
                mSearchingBeagleDialog = dialog;
            } else {
                dialog.show(mActivity.getSupportFragmentManager(), "SearchingBeagleDialogTryAgain");
            }
        }
    }
    
    public void dismissSearchingBeagleDialog() {
        // The dialog is dismissed only when the fragment currently has a dialog; otherwise the
        // field is kept as it is.
        if (mSearchingBeagleDialog != null && mSearchingBeagleDialog.getDialog() != null) {
            mSearchingBeagleDialog.dismiss();
            mSearchingBeagleDialog = null;
        }
    }
    
    /**
     * Dialogs already on screen are left open; afterwards their buttons reach no listener, and the
     * show methods do nothing.
     */
    public void recycle() {
        mActionListener = null;
        mActivity = null;
    }

    /**
     * onSetBeagleFontSize receives an index into the fontSizes array that was passed to
     * showSelectBeagleFontSizeDialog.
     */
    public interface DialogActionListener {
        
        public void onGotoBluetoothSettings();
        public void onGotoLibrary();
        public void onSetBeagleFontSize(int sizeIdx);
        public void onSearchingBeagleAgain();
        public void onSearchingBeagleCanceled();
    }
    
}
