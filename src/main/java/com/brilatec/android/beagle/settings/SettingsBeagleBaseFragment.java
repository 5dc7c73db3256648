/*
 * Binds to the Beagle remote service while the fragment is resumed and drives pairing with,
 * reading info from, and unpairing a Beagle device in response to UI actions, dialog buttons and
 * service callbacks. onResume binds and onPause unbinds. onServiceConnected pushes the stored
 * device address and id into the service and then calls finalizePairing. The three inner listener
 * classes share the fragment's flags: the pairing, connecting and info-request states plus the
 * auto-retry counters. Those flags decide how each later callback reacts. Pairing results are
 * saved in BeagleSettings and sent to the user service on background threads.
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
import android.widget.Toast;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.beagle.R;
import com.brilatec.android.beagle.service.BeagleDefaultServiceListener;
import com.brilatec.android.beagle.service.IBeagleService;
import com.brilatec.android.beagle.settings.ui.CommonBeagleDialogs;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleDialogs;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleUI;
import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * mBeagleUI is not assigned in this class, and the callbacks that refresh it check it for null
 * first. mIBeagleService is dereferenced without checks, so the UI and dialog actions assume the
 * service is already connected.
 */
public class SettingsBeagleBaseFragment extends TxtrBaseDialogFragment {

    /**
     * Request code used by onDisconnectFromBeagle when it opens the reset screen; onFragmentResult
     * matches on it to refresh the connection state.
     */
    public static final int REQUEST_RESET = 991237;

    protected SettingsBeagleUI mBeagleUI;

    protected BeagleSettings mSettings;

    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected.
     */
    protected IBeagleService mIBeagleService;

    /**
     * A new listener is created for each service connection and passed into every service call, so
     * results come back to SettingsBeagleServiceListener.
     */
    protected SettingsBeagleServiceListener mBeagleServiceListener;

    protected SettingsBeagleUIActionListener mBeagleUIListener = new SettingsBeagleUIActionListener();

    private ServiceConnection mBeagleServiceConnection;

    /**
     * Set when the user asks for device info, so onBeagleConnectedUI shows the info and then
     * disconnects right away.
     */
    protected boolean mIsRetrievingInfo = false;
    protected boolean mIsDisconnecting = false;
    /**
     * Read once from AppConfig in onActivityCreated; when false, onResume binds nothing and
     * onPause unbinds nothing.
     */
    protected boolean mIsBeagleEnabled = false;

    protected SettingsBeagleDialogs mBeagleDialogs;
    protected CommonBeagleDialogs mCommonDialogs;
    protected SettingsBeagleDialogActionListener mDialogActionListener = new SettingsBeagleDialogActionListener();

    /**
     * Set when a connect is requested and the service reports no paired device yet.
     * finalizePairing checks it on the next service connection, and the found, not-found and
     * multiple-found callbacks clear it.
     */
    protected boolean mIsPairing = false;
    /**
     * True between starting a connect for device info and onBeagleConnectedUI. While it is true,
     * onServiceConnected does not overwrite the service's target device.
     */
    protected boolean mIsConnecting = false;

    /**
     * Auto-retry state for finding the paired device: whether the searching dialog is already up,
     * whether the user cancelled, and how many automatic re-searches remain.
     */
    private boolean mAutoRetryFindBeagle = false;
    private boolean mAutoRetryFindBeagleCanceled = false;
    /**
     * Set to 3 before a search starts, so after the first miss there are three more searches.
     * Trace: 3→2, 2→1, 1→0, and the fourth miss shows the final searching dialog.
     */
    private int mFindBeagleAutoTries;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // context is inherited from the base fragment, and BeagleSettings holds the persisted
        // pairing data.
        mSettings = BeagleSettings.getInstance(context);

        TxtrApplication app = (TxtrApplication) context.getApplication();
        mIsBeagleEnabled = app.getAppConfig().isBeagleEnabled();

        mBeagleDialogs = new SettingsBeagleDialogs(getActivity());
        mBeagleDialogs.setDialogActionListener(mDialogActionListener);

        mCommonDialogs = new CommonBeagleDialogs(getActivity());
        mCommonDialogs.setDialogActionListener(mDialogActionListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsBeagleEnabled) {
            return;
        }

        // A new connection object is made on each resume because onPause unbinds the previous one.
        mBeagleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mIBeagleService = IBeagleService.Stub.asInterface(service);
                mBeagleServiceListener = new SettingsBeagleServiceListener(
                            (TxtrActivity) getActivity(), mIBeagleService);
                Log.d(this, "Beagle remote service connected!");

                try
                {
                    // The stored address is pushed only when a device is partnered, no transfer is
                    // running and no connect is pending, so an ongoing operation is not redirected
                    // to another target.
                    if (mSettings.isBeaglePartnered() && !mIBeagleService.isTransferring() && !mIsConnecting)
                    {
                        Log.d(this, "Set Beagle address and id: addr=" + mSettings.getBeaggleAddress()
                                    + " id=" + mSettings.getBeaggleId());
                        mIBeagleService.setBeagle(mSettings.getBeaggleAddress(), mSettings.getBeaggleId());
                    }
                }
                catch (RemoteException e)
                {
                    Log.e(this, "Error: Could not set Beagle address and id!", e);
                }
                // Runs even when setBeagle failed, because the remote exception is caught above.
                finalizePairing();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Unbinds and clears the field here so that onPause finds null and does not unbind
                // a second time.
                if (getActivity() != null) {
                    getActivity().unbindService(mBeagleServiceConnection);
                    mBeagleServiceConnection = null;
                }
                mIBeagleService = null;
                Log.d(this, "Beagle service was disconnected!");
            }
        };
        Intent beagleServiceIntent = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
        // Setting the package limits the implicit bind intent to a service inside this app.
        beagleServiceIntent.setPackage(getActivity().getPackageName());
        getActivity().bindService(beagleServiceIntent, mBeagleServiceConnection,
                            Context.BIND_AUTO_CREATE);
        Log.d(this, "Beagle remote service bound!");
    }

    /**
     * Makes two independent checks. First, it resumes a pending pairing once the system reports a
     * paired device and pairing is not blocked. The 900 ms delay only affects when a blocked
     * dialog appears. Second, if settings say partnered but the service reports no pairing, it
     * warns once. The shown flag resets whenever the two agree, so the next mismatch warns again.
     */
    protected void finalizePairing() {
        try {
            if (mIsPairing && mIBeagleService.isBeaglePaired() && checkIfPairingIsAllowed(900)) {
                mBeagleDialogs.showPairBeagleDialog();
                mIBeagleService.findPairedBeagle(mBeagleServiceListener);
            }
            if (mSettings.isBeaglePartnered() && !mIBeagleService.isBeaglePaired()) {
                if (!mSettings.hasBeagleWasUnpairedDialogBeenShown()) {
                    mSettings.setBeagleWasUnpairedDialogAsShown(true);
                    mCommonDialogs.showMissingPairedBeagleDialog();
                }
            } else {
                mSettings.setBeagleWasUnpairedDialogAsShown(false);
            }

        } catch (RemoteException e) {
            Log.e(this, "can't pair beagle", e);
        }
    }

    protected boolean checkIfPairingIsAllowed() {
        return checkIfPairingIsAllowed(0);
    }

    /**
     * Blocks only when a different, non-empty address was stored earlier and settings mark pairing
     * as blocked. A null or empty stored address, the same address, or a RemoteException all
     * return true. The blocked dialog is posted to the view after delay ms, but false is returned
     * immediately.
     */
    protected boolean checkIfPairingIsAllowed(int delay) {
        try {
            if (mIBeagleService.isBeaglePaired()) {
                String btAddr = mIBeagleService.getPairedBeagleAddress();
                String oldBtAddr = mSettings.getBeaggleAddress();
                if (oldBtAddr != null && oldBtAddr.length() > 0 && !oldBtAddr.equals(btAddr) && mSettings.isBeaglePairingBlocked()) {
                    getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TxtrApplication app = (TxtrApplication) context.getApplication();
                                AppConfig appConfig = app.getAppConfig();
                                mBeagleDialogs.showPairBeagleBlockedDialog(appConfig.getBeagleBlockedPairingTimeframe());
                            }
                        }, delay);
                    return false;

                }
            }
        } catch (RemoteException e) {
            Log.e(this, "can't get address of paired beagle", e);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // mBeagleServiceConnection is not cleared here; the next onResume replaces it.
        if (mIsBeagleEnabled && (mBeagleServiceConnection != null)) {
            getActivity().unbindService(mBeagleServiceConnection);
        }
    }

    /**
     * Each override calls the default listener behaviour first, mostly, and then updates this
     * fragment's dialogs, flags and settings.
     */
    public class SettingsBeagleServiceListener extends BeagleDefaultServiceListener {

        public SettingsBeagleServiceListener(TxtrActivity activity, IBeagleService service) {
            super(activity, service);
        }

        @Override
        public void onBeagleDisconnectedUI() {
            Log.d(this, "beagle device disconnected");
            super.onBeagleDisconnectedUI();
        }

        @Override
        public void onBeagleConnectedUI(Map info, Map memory, List books) {
            Log.d(this, "beagle onBeagleConnectedUI");
            super.onBeagleConnectedUI(info, memory, books);
            mIsConnecting = false;
            mBeagleDialogs.dismissProgressDialog();
            if (mIsRetrievingInfo) {
                showBeagleDeviceInfo(info, memory);
                try {
                    mIBeagleService.disconnect(mBeagleServiceListener);
                } catch (RemoteException e) {
                    Log.e(this, "Error: Cannot disconnect from Beagle device!", e);
                }
            }
        }

        @Override
        public void onInfoRetrievedUI(Map info, Map memory, List books) {
            Log.d(this, "beagle onInfoRetrievedUI");
            mBeagleDialogs.dismissProgressDialog();
            super.onInfoRetrievedUI(info, memory, books);
            showBeagleDeviceInfo(info, memory);
        }

        @Override
        public void onBeagleFoundUI(final String btAddr, final String pid) {
            Log.d(this, "beagle onBeagleFoundUI");
            super.onBeagleFoundUI(btAddr, pid);
            mIsPairing = false;
            mBeagleDialogs.dismissProgressDialog();
            mBeagleDialogs.dismissSearchingBeagleDialog();
            String oldBtAddr = mSettings.getBeaggleAddress();
            if (oldBtAddr != null && oldBtAddr.length() > 0) {
                TxtrApplication app = (TxtrApplication) context.getApplication();
                AppConfig appConfig = app.getAppConfig();
                mSettings.setBlockedBeaglePairingEndTime(appConfig.getBeagleBlockedPairingTimeframe());
            }
            try {
                mIBeagleService.setBeagle(btAddr, pid);
            } catch (RemoteException e) {
                Log.e(this, "can't set bluetooth address and pid", e);
            }
            // The server update runs off the calling thread, and failures are only logged. The
            // local pairing saved below stands either way.
            new Thread (new Runnable() {
                @Override
                public void run() {
                    try {
                        BeagleManager.BeaglePairResult result =
                                userService.setBeaglePairingData(btAddr, pid);
                        if (!result.equals(BeagleManager.BeaglePairResult.SUCCESS)) {
                            Log.e(this, "Status pairing Beagle device through Reaktor: " + result);
                        }
                    } catch (IOException e) {
                        Log.e(this, "Error: Pairing Beagle device through Reaktor", e);
                    }
                    }
                }).start();
            // Saves the address, id and pairing time that later resumes push into the service and
            // that checkIfPairingIsAllowed compares against.
            final BeagleSettings settings = BeagleSettings.getInstance(mActivity);
            settings.setBeaggleAddress(btAddr);
            settings.setBeaggleId(pid);
            settings.setBeagglePairingTime(System.currentTimeMillis());
            mBeagleDialogs.showSuccessfulPairedDialog();
            if (mBeagleUI != null) {
                mBeagleUI.showBeagleConnected(settings.isBeaglePartnered());
            }
        }

        @Override
        public void onBeagleNotFoundUI() {
            Log.d(this, "beagle onBeagleNotFoundUI");
            super.onBeagleNotFoundUI();
            mIsPairing = false;
            if (!mAutoRetryFindBeagle) {
                mAutoRetryFindBeagle = true;
                mBeagleDialogs.dismissProgressDialog();
                mBeagleDialogs.showSearchingBeagleDialog(false);
            }
            if (mFindBeagleAutoTries > 0 && !mAutoRetryFindBeagleCanceled) {
                mFindBeagleAutoTries--;
                try {
                    mIBeagleService.findPairedBeagle(mBeagleServiceListener);
                } catch (RemoteException e) {
                    Log.e(this, "can't find paired beagle", e);
                }
            } else {
                // After a user cancel, the final searching dialog is skipped and the chain simply
                // ends.
                if (!mAutoRetryFindBeagleCanceled) {
                    mBeagleDialogs.dismissSearchingBeagleDialog();
                    mBeagleDialogs.showSearchingBeagleDialog(true);
                }
                mAutoRetryFindBeagle = false;
                mAutoRetryFindBeagleCanceled = false;
            }
        }

        @Override
        public void onBeagleFoundMultipleUI() {
            Log.d(this, "beagle onBeagleFoundMultipleUI");
            super.onBeagleFoundMultipleUI();
            mIsPairing = false;
            mBeagleDialogs.dismissProgressDialog();
            mBeagleDialogs.showMultipleBeagleFoundErrorDialog();
        }

        @Override
        public void onBeagleDissociatedUI() {
            Log.d(this, "beagle onBeagleDissociatedUI");
            super.onBeagleDissociatedUI();
            mBeagleDialogs.dismissProgressDialog();
            resetLocalBeagleState();
            mSettings.setChangeFontPreferenceTipAsShown(false);
            mSettings.setBeagleWasUnpairedDialogAsShown(false);
            try {
                mIBeagleService.removePairedBeagles();
            } catch (RemoteException e) {
                Log.e(this, "can't remove paired beagles", e);
            }
            mSettings.setBlockedBeaglePairingEndTime(0);
            Toast.makeText(mActivity, R.string.successfulDisconnected, Toast.LENGTH_SHORT).show();
            if (mBeagleUI != null) {
                mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
            }
            setResult(Activity.RESULT_OK, null);
            finish();
        }

        @Override
        public void onBeagleConnectionRetryUI() {
            Log.d(this, "beagle onBeagleConnectionRetryUI");
            mBeagleDialogs.dismissProgressDialog();
            super.onBeagleConnectionRetryUI();
        }

        @Override
        public void onErrorUI(String msg) {
            Log.d(this, "beagle onErrorUI");
            getRetryCount();
            super.onErrorUI(msg);
            mBeagleDialogs.dismissProgressDialog();
            if (mBeagleUI != null) {
                mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
            }
        }
    }

    private class SettingsBeagleUIActionListener implements SettingsBeagleUI.UIActionListener {

        @Override
        public void onDisconnectFromBeagle() {
            Intent intent = new Intent();
            intent.setAction("com.brilatec.android.intent.action.SHOW_SETTINGS_BEAGLE_RESET");
            intent.setPackage(getActivity().getPackageName());
            startFragmentForResult(intent, REQUEST_RESET);
        }

        @Override
        public void onConnectToBeagle() {
            resetLocalBeagleState();

            mIsRetrievingInfo = false;
            mIsDisconnecting = false;
            mAutoRetryFindBeagleCanceled = false;
            mFindBeagleAutoTries  = 3;

            try {
                // With a system pairing present, it searches now. Otherwise it marks pairing as
                // pending and shows instructions, and finalizePairing continues the flow on a
                // later service connection.
                if (mIBeagleService.isBeaglePaired()) {
                    if (checkIfPairingIsAllowed()) {
                        mBeagleDialogs.showPairBeagleDialog();
                        mIBeagleService.findPairedBeagle(mBeagleServiceListener);
                    }
                } else {
                    mIsPairing = true;
                    mBeagleDialogs.showPairBeagleInfoDialog();
                }
            } catch (RemoteException e) {
                Log.e(this, "can't pair beagle", e);
            }
        }

        @Override
        public void onBeagleDeviceInfo() {
            try {
                mIsRetrievingInfo = true;
                mIsDisconnecting = false;
                if (mIBeagleService.isTransferring()) {
                    mCommonDialogs.showTransmissionInProgressDialog();
                } else {
                    final Runnable connectBeagleAction = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mIsConnecting = true;
                                mBeagleDialogs.showGettingBeagleDeviceInfoDialog();
                                mIBeagleService.connect(mBeagleServiceListener);
                            } catch (RemoteException e) {
                                Log.e(this, "can't pair beagle", e);
                            }
                        }
                    };

                    mIBeagleService.setBeagle(
                            BeagleSettings.getInstance(context).getBeaggleAddress(),
                                BeagleSettings.getInstance(context).getBeaggleId());
                    if (!mIBeagleService.isConnected()) {
                        // Registers the connect steps as the listener's try-again action so a
                        // retry repeats them exactly.
                        mBeagleServiceListener.setTryAgainAction(connectBeagleAction);
                        connectBeagleAction.run();
                    } else {
                        mIBeagleService.retrieveInfo(mBeagleServiceListener);
                    }

                }
            } catch (RemoteException e) {
                Log.e(this, "can't retrieve beagle device info", e);
            }
        }

        @Override
        public void onBeagleFontSize() {
            // The stored preference is an index into the preferenceFontSize string array and
            // preselects that entry in the dialog.
            int selectedFontSizeFilterIndex = mSettings.getBeaggleFontPreference();
            mBeagleDialogs.showSelectBeagleFontSizeDialog(
                    getResources().getStringArray(R.array.preferenceFontSize),
                                selectedFontSizeFilterIndex);
        }
    }

    private class SettingsBeagleDialogActionListener implements SettingsBeagleDialogs.DialogActionListener,
                       CommonBeagleDialogs.DialogActionListener {

        @Override
        public void onGotoBluetoothSettings() {
            try {
                mIBeagleService.showPairingBluetoothSettings();
            } catch (RemoteException e) {
                Log.e(this, "can't show system bluetooth settings", e);
            }
        }

        @Override
        public void onGotoResetBeagle() {
            Intent intent = new Intent();
            intent.setAction("com.brilatec.android.intent.action.SHOW_SETTINGS_BEAGLE_RESET");
            intent.setPackage(getActivity().getPackageName());
            // Unlike onDisconnectFromBeagle, this opens the reset screen with the beagle.reset
            // extra and without waiting for a result.
            intent.putExtra("beagle.reset", true);
            startFragment(intent);
        }

        @Override
        public void onSetBeagleFontSize(int fontSizeIdx)
        {
            // Saves the chosen index and shows it in the UI right away.
            mSettings.setBeaggleFontPreference(fontSizeIdx);
            mBeagleUI.showBeagleFontSize(fontSizeIdx);
        }

        @Override
        public void onGotoLibrary() {
            // Invalidates the server cache and clears the cached library documents so the shelf
            // loads fresh data. The flags then bring the shelf activity to the front and the
            // hosting activity is finished.
            serverService.invalidateCache(false);

            final TxtrApplication txtrApplication = ((TxtrApplication) context.getApplication());
            txtrApplication.setCachedLibraryDocuments(null);

            final Intent i = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
            i.setPackage(getActivity().getPackageName());
            i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            getActivity().startActivity(i);
            getActivity().finish();
        }

        @Override
        public void onSearchingBeagleAgain() {
            // Restores the full retry budget before a manual search; the cancel flag was already
            // reset when the previous chain ended.
            mFindBeagleAutoTries = 3;
            mBeagleDialogs.showPairBeagleDialog();
            try {
                mIBeagleService.findPairedBeagle(mBeagleServiceListener);
            } catch (RemoteException e) {
                Log.e(this, "can't pair beagle", e);
            }
        }

        @Override
        public void onSearchingBeagleCanceled() {
            // Only sets a flag. The search in progress still finishes, and its next not-found
            // callback ends the chain without showing the final dialog.
            mAutoRetryFindBeagleCanceled = true;
        }
    }

    /**
     * Memory entries are merged into the caller's info map, and on a key clash the memory value
     * wins under Map.putAll. The merged map is logged, converted to a Bundle and passed to the
     * info screen.
     */
    public void showBeagleDeviceInfo(Map info, Map memory) {
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_BEAGLE_INFO");
        info.putAll(memory);
        Log.d(this, "BeagleDeviceInfos");
        for (Iterator iterator = info.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            Log.d(this, entry.getKey() + " = " + entry.getValue());
        }
        Bundle infoBundle = BasicUtils.createBundleFromMap(info);
        intent.putExtra("beagle.info.fields", infoBundle);
        startFragment(intent, true);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Only a successful reset refreshes the connection state; other results and request codes
        // are ignored.
        if (requestCode == REQUEST_RESET && resultCode == Activity.RESULT_OK) {
            if (mBeagleUI != null) {
                mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
            }
        }
    }

    /**
     * Clears the stored id and pairing time but not the address, and resets Beagle data in local
     * documents. It then removes the server pairing on a background thread. An authentication
     * failure is passed to onError, while other I/O failures are only logged.
     */
    protected void resetLocalBeagleState() {

        BeagleSettings settings = BeagleSettings.getInstance(context);
        settings.setBeaggleId(null);
        settings.setBeagglePairingTime(0L);

        localService.resetBeagleDataInDocuments();

        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    userService.removeBeaglePairingData();
                } catch (AuthenticationInvalidTxtrException e) {
                    Log.e(this, "resetLocalBeagleState(): Error while removing Beagle pairing data from Reaktor", e);
                    onError(e);
                } catch (IOException e) {
                    Log.e(this, "Error: Unpairing Beagle device from Reaktor", e);
                }
            }
        }).start();

    }
}
