/*
 * Lets the user reset a Beagle pairing in one of two ways: dissociating the device through the
 * bound remote service, or removing the pairing info from the app only. onActivityCreated reads
 * the Beagle enable flag and the "beagle.reset" argument, and onStart builds the reset dialogs and
 * may open the app-only confirmation at once. onResume binds the service and onPause unbinds it.
 * Taps on the UI go to SettingsResetBeagleUIActionListener, which stops if a transfer is running;
 * otherwise the confirmation dialogs call ResetBeagleDialogsActionListener. Dissociation reports
 * back to SettingsResetServiceListener, which closes the progress dialog. The service handle and
 * the service listener are fields set together in onServiceConnected.
 */
package com.brilatec.android.beagle.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.beagle.R;
import com.brilatec.android.beagle.service.IBeagleService;
import com.brilatec.android.beagle.settings.ui.ResetBeagleDialogs;
import com.brilatec.android.beagle.settings.ui.SettingsResetBeagleUI;

import de.akquinet.android.androlog.Log;

/**
 * Fragment that provides a UI form to reset paired Beagles.
 * 
 */
public class SettingsBeagleResetDialogFragment extends SettingsBeagleBaseFragment {

//////////////////////////
// FIELDS

  private ResetBeagleDialogs mResetDialogs;
  /** State for remote Beagle service connection */
  private ServiceConnection mBeagleServiceConnection;
  /** Listener for actions from the Beagle service */
  protected SettingsResetServiceListener mResetServiceListener;
  /** Listener for actions from Beagle UI */
  private final SettingsResetBeagleUIActionListener mBeagleResetUIListener = new SettingsResetBeagleUIActionListener();
  /** Listener for user action of the reset ui */
  private final ResetBeagleDialogsActionListener mResetActionListener = new ResetBeagleDialogsActionListener();
  /**
   * True only when the "beagle.reset" argument is true; onStart then opens the remove-from-app
   * confirmation as if the user had asked for it.
   */
  private boolean displayResetDialog;

  /**
   * {@inheritDoc}
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    setTitle(getString(R.string.resetBeagle_title));
    return inflater.inflate(R.layout.settings_beagle_reset, container, false);
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final TxtrApplication app = (TxtrApplication)context.getApplication();
    // This flag gates both binding in onResume and unbinding in onPause, so the two stay paired.
    mIsBeagleEnabled = app.getAppConfig().isBeagleEnabled();
    initUI();
    final Bundle parameters = getArguments();
    if (parameters!=null) {
      // A missing key gives false, and null arguments leave the field at its default false.
      displayResetDialog = parameters.getBoolean("beagle.reset", false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rebuilt on each onStart for the current activity, and before the call below, which shows a
    // dialog through mResetDialogs.
    mResetDialogs = new ResetBeagleDialogs(getActivity());
    mResetDialogs.setDialogActionListener(mResetActionListener);
    if (displayResetDialog) {
      // This runs before onResume binds the service, so mIBeagleService may still be null and the
      // transfer check is then skipped.
      mBeagleResetUIListener.onResetFromBeagle();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mIsBeagleEnabled) {
      // Bind beagle service
      mBeagleServiceConnection = new ServiceConnection() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
          // asInterface wraps the binder in the AIDL proxy used for every remote call below.
          mIBeagleService = IBeagleService.Stub.asInterface(service);
          mResetServiceListener = new SettingsResetServiceListener((TxtrActivity) getActivity(), mIBeagleService);
          Log.d(this, "Beagle remote service connected!");
          try {
            // The stored address and id are pushed only when a partner is stored and no transfer
            // is running, leaving a running transfer's target untouched.
            if (mSettings.isBeaglePartnered() && !mIBeagleService.isTransferring()) {
              Log.d(this, "Set Beagle address and id: addr=" + mSettings.getBeaggleAddress() + " id=" + mSettings.getBeaggleId());
              mIBeagleService.setBeagle(mSettings.getBeaggleAddress(), mSettings.getBeaggleId());
            }
          } catch (RemoteException e) {
            Log.e(this, "Error: Could not set Beagle address and id!", e);
          }
          // finalizePairing runs whether setBeagle succeeded, failed or was skipped.
          finalizePairing();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceDisconnected(final ComponentName className) {
          getActivity().unbindService(mBeagleServiceConnection);
          // Already unbound, so onPause must not unbind again
          mBeagleServiceConnection = null;
          mIBeagleService = null;
          Log.d(this, "Beagle service was disconnected!");
        }
      };
      final Intent beagleServiceIntent = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
      // Naming the package makes the intent explicit, which Android requires for bindService from
      // Android 5.0 on.
      beagleServiceIntent.setPackage(getActivity().getPackageName());
      getActivity().bindService(beagleServiceIntent, mBeagleServiceConnection, Context.BIND_AUTO_CREATE);
      Log.d(this, "Beagle remote service bound!");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // A null connection means onServiceDisconnected already unbound it, so there is nothing to
    // unbind here.
    if (mIsBeagleEnabled && mBeagleServiceConnection!=null) {
      getActivity().unbindService(mBeagleServiceConnection);
    }
  }
  
//////////////////////////
// METHODS
  
  private void initUI() {
    // Despite its prefix this is a local variable; the view is reached only through the listener
    // set below.
    final SettingsResetBeagleUI mResetBeagleUI = (SettingsResetBeagleUI) getView().findViewById(R.id.settingsResetBeagleUI);
    if (mResetBeagleUI!=null) {
      mResetBeagleUI.init();
      mResetBeagleUI.setListener(mBeagleResetUIListener);
    }
  }

  /**
   * Handles the user actions of the reset Beagle UI.
   */
  private class SettingsResetBeagleUIActionListener implements SettingsResetBeagleUI.UIActionListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUnpairFromBeagle() {
      try {
        // If the check throws, the error is logged and the flow goes on as if no transfer were
        // running.
        if (mIBeagleService!=null && mIBeagleService.isTransferring()) {
          mCommonDialogs.showTransmissionInProgressDialog();
          return;
        }
      } catch (RemoteException e) {
        Log.e(this, "beagle service isTransferring failed", e);
      }
      // Any progress dialog from mBeagleDialogs is closed before the confirmation appears.
      mBeagleDialogs.dismissProgressDialog();
      mResetDialogs.showDisconnectBeagleAckDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResetFromBeagle() {
      try {
        // With no bound service the transfer check is skipped, so the confirmation still appears
        // before binding completes.
        if (mIBeagleService!=null) {
          if (mIBeagleService.isTransferring()) {
            mCommonDialogs.showTransmissionInProgressDialog();
            return;
          }
        }
      } catch (RemoteException e) {
        Log.e(this, "beagle service isTransferring failed", e);
      }
      mBeagleDialogs.dismissProgressDialog();
      mResetDialogs.showRemovePairingInfoFromAppAckDialog();
    }

  }

  private class ResetBeagleDialogsActionListener implements ResetBeagleDialogs.DialogActionListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResetBeagle() {
      // Dissociation needs the bound service; without it the confirmed tap does nothing. A
      // non-null service also means mResetServiceListener was set in onServiceConnected.
      if (mIBeagleService == null) {
        return;
      }
      // Marks the state as disconnecting, not retrieving info, before the remote call starts.
      mIsRetrievingInfo = false;
      mIsDisconnecting = true;
      // The same Runnable becomes the listener's try-again action, so a retry shows the progress
      // dialog again and calls dissociate with the same listener.
      final Runnable dissociateBeagleAction = new Runnable() {

        @Override
        public void run() {
          try {
            mResetDialogs.showDisconnectingBeagleDialog();
            mIBeagleService.dissociate(mResetServiceListener);
          } catch (final RemoteException e) {
            Log.e(this, "cannot dissociate beagle", e);
          }
        }
      };
      mResetServiceListener.setTryAgainAction(dissociateBeagleAction);
      dissociateBeagleAction.run();
    }

    @Override
    public void onRemovePairingFromApp() {
      // App-only removal clears the local state and two shown-once flags, then empties the
      // service's paired list if the service is bound. The fragment finishes with RESULT_OK even
      // when the remote call fails.
      resetLocalBeagleState();
      mSettings.setChangeFontPreferenceTipAsShown(false);
      mSettings.setBeagleWasUnpairedDialogAsShown(false);
      try {
        if (mIBeagleService!=null) {
          mIBeagleService.removePairedBeagles();
        }
      } catch (final RemoteException e) {
        Log.e(this, "can't remove paired beagles", e);
      }
      Toast.makeText(getActivity(), R.string.successfulDisconnectedAppOnly, Toast.LENGTH_SHORT).show();
      if (mBeagleUI!=null) {
        mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
      }
      setResult(Activity.RESULT_OK, null);
      finish();
    }
  }

  /**
   * Listener that receives event from Beagle service.
   */
  public class SettingsResetServiceListener extends SettingsBeagleBaseFragment.SettingsBeagleServiceListener {

    public SettingsResetServiceListener(final TxtrActivity activity, final IBeagleService mIBeagleService) {
      super(activity, mIBeagleService);
    }

    @Override
    public void onBeagleDissociatedUI() {
      Log.d(this, "beagle onBeagleDissociatedUI");
      // Both callbacks close the disconnecting progress dialog before the base handling runs.
      mResetDialogs.dismissProgressDialog();
      super.onBeagleDissociatedUI();
    }

    @Override
    public void onBeagleDisconnectedUI() {
      Log.d(this, "beagle device disconnected");
      mResetDialogs.dismissProgressDialog();
      super.onBeagleDisconnectedUI();
    }

  }
}
