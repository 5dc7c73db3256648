/*
 * Builds two platform AlertDialogs on a held Activity. The first tells the user a pairing was
 * removed in Bluetooth settings and offers reset or Bluetooth settings through the listener. The
 * second says a transfer is already in progress. Neither dialog is built after recycle has cleared
 * the activity, and neither is shown while the activity is finishing. Button taps are dropped
 * while no listener is set.
 */
package com.brilatec.android.beagle.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brilatec.android.beagle.R;

/**
 * Builds the various dialogs that belongs together.
 */
public class CommonBeagleDialogs {
  
  /**
   * Convenience Interface used for dialog event handling 
   */
  public interface DialogActionListener {
    void onGotoBluetoothSettings();
    void onGotoResetBeagle();
  }
  
  /**
   * recycle sets this to null, and each show method checks it before building anything.
   */
  private Activity mActivity;
  private DialogActionListener mActionListener;
  
  public CommonBeagleDialogs(final Activity activity) {
    mActivity = activity;
  }
  
  public void setDialogActionListener(final DialogActionListener dialogActionListener) {
    mActionListener = dialogActionListener;
  }

  public void showMissingPairedBeagleDialog() {
    if (mActivity != null) {
      // The inner classes read the listener field at click time, so a listener set or cleared
      // after the dialog was shown decides what happens.
      final DialogInterface.OnClickListener gotoSettingsAction          = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          if (mActionListener!=null) mActionListener.onGotoBluetoothSettings();
        }
      };
      final DialogInterface.OnClickListener resetAction                 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          if (mActionListener!=null) mActionListener.onGotoResetBeagle();
        }
      };

      final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      // The positive button leads to reset and the negative button to Bluetooth settings.
      builder
        .setTitle(R.string.pairing_removed_from_bt_settings_title)
        .setMessage(R.string.pairing_removed_from_bt_settings)
        .setCancelable(true)
        .setPositiveButton(R.string.disconnectDialogResetButton, resetAction)
        .setNegativeButton(R.string.pairingThroughSystemSettingsButton, gotoSettingsAction);

      // Don't show a dialog for a finishing activity
      if (!mActivity.isFinishing())
          builder.create().show();
    }
  }

  public void showTransmissionInProgressDialog() {
    if (mActivity != null) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(mActivity.getResources().getString(R.string.beagleSendBookWhileAnotherTransferIsInProgressDialogTitle));
      builder.setMessage(mActivity.getResources().getString(R.string.beagleSendBookWhileAnotherTransferIsInProgressDialogText));
      // OK only cancels the dialog; no listener is involved.
      builder.setNegativeButton(R.string.buttonLabelOk, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // User clicked Ok button
          dialog.cancel();
        }
      });

      // Don't show a dialog for a finishing activity
      if (!mActivity.isFinishing())
          builder.create().show();
    }
  }

  /**
   * Sets the activity, listeners to null
   */
  public void recycle() {
    // With no setter for the activity, this instance can show no more dialogs afterwards.
    mActionListener = null;
    mActivity = null;
  }

}
