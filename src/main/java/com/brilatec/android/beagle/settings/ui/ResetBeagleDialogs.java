/*
 * Shows the dialogs of the reset flow as support DialogFragments on a FragmentActivity. Two
 * confirmation dialogs forward their confirm button to DialogActionListener, and their cancel
 * buttons have no click handler. A non-cancelable progress dialog stays referenced until
 * dismissProgressDialog closes it. Each show method does nothing when the activity is null.
 */
package com.brilatec.android.beagle.settings.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.beagle.R;
import com.brilatec.android.ui.ProgressDialogFragment;

/**
 * Builds the various dialogs that be performed.
 */
public class ResetBeagleDialogs {

  /**
   * Convenience Interface used for dialog event handling 
   */
  public interface DialogActionListener {
    void onResetBeagle();
    void onRemovePairingFromApp();
  }

  private FragmentActivity mActivity;
  private DialogActionListener mActionListener;
  /**
   * Holds only the most recently shown progress dialog; dismissProgressDialog acts on that one and
   * then clears it.
   */
  private ProgressDialogFragment mProgressDialog;

  public ResetBeagleDialogs(final FragmentActivity activity) {
    mActivity = activity;
  }

  /**
   * Sets the DialogActionListener for the dialogs.
   * 
   * @param listener
   *          The DialogActionListener.
   */
  public void setDialogActionListener(final DialogActionListener listener) {
    mActionListener = listener;
  }

  public void showDisconnectingBeagleDialog() {
    if (mActivity != null) {
      mProgressDialog = new ProgressDialogFragment();
      mProgressDialog.setText(R.string.beagle_settings_action_dialog_disconnecting);
      // Back and outside taps can't close it; it ends only through dismissProgressDialog.
      mProgressDialog.setCancelable(false);
      mProgressDialog.show(mActivity.getSupportFragmentManager(), "DisconnectingBeagleDialog");
    }
  }

  public void dismissProgressDialog() {
    // Once the reference is cleared, further calls do nothing.
    if (mProgressDialog!=null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  public void showDisconnectBeagleAckDialog() {
    if (mActivity != null) {
      final DialogInterface.OnClickListener resetAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // The listener is read when the button is tapped, not when the dialog is built.
          if (mActionListener!=null) mActionListener.onResetBeagle();
        }
      };
      final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
      dialog.setTexts(R.string.disconnectDialogHeader, R.string.disconnectDialogText);
      // Reset confirms the dissociation, and Cancel just closes the dialog with no handler.
      dialog.setButtons(R.string.buttonLabelReset, resetAction, R.string.buttonLabelCancel, null);
      dialog.show(mActivity.getSupportFragmentManager(), "DisconnectBeagleAckDialog");
    }
  }

  public void showRemovePairingInfoFromAppAckDialog() {
    if (mActivity != null) {
      final DialogInterface.OnClickListener removePairingFromAppAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          if (mActionListener!=null) mActionListener.onRemovePairingFromApp();
        }
      };
      final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(mActivity);
      dialog.setTexts(R.string.remove_pairing_from_app_title, R.string.remove_pairing_from_app);
      // The confirm button reuses the reset label from the other dialog, but this one triggers
      // app-only removal.
      dialog.setButtons(R.string.disconnectDialogResetButton, removePairingFromAppAction, R.string.buttonLabelCancel, null);
      dialog.show(mActivity.getSupportFragmentManager(), "RemovePairingInfoFromAppAckDialog");
    }
  }

}
