/*
 * Receives Beagle service callbacks through the AIDL binder stub and replays each one as a
 * matching *UI method on the thread whose Looper owned the Handler at construction. Each callback
 * is wrapped in a runnable that re-posts itself every 100 ms until the activity reports ready.
 * Most callbacks also wait until the service reports not busy. The UI methods are mostly empty
 * hooks for subclasses, but a few share one retry dialog: a connection retry shows it, a
 * successful connection or info retrieval dismisses it, and an error swaps it for a "try again"
 * dialog limited by a retry counter. setTryAgainAction and setMaxRetries configure that error
 * dialog.
 */
package com.brilatec.android.beagle.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.brilatec.android.TxtrActivity;
import com.brilatec.android.beagle.R;

import de.akquinet.android.androlog.Log;

import java.util.List;
import java.util.Map;

public class BeagleDefaultServiceListener extends IBeagleServiceListener.Stub {

    /**
     * Null when the one-argument constructor is used; it must be set through setBeagleService
     * before any busy-checking callback runs, because CheckBusyRunnable and several UI methods
     * call it without a null check.
     */
    private IBeagleService mBeagleService;
    protected TxtrActivity mActivity;
    /**
     * Created at field initialisation, so it binds to the Looper of the thread that constructs the
     * listener, and every posted UI call runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned only by onBeagleConnectionRetryUI and by onErrorUI's retry branch, and never reset
     * to null, so later dismiss calls may target an already dismissed dialog.
     */
    private Dialog mRetryDialog = null;
    /**
     * Counts the remaining "try again" dialogs: -1 means unlimited, 0 means none are shown, and a
     * positive value is decremented by onErrorUI.
     */
    private int mRetryCount = -1;
    private Runnable mTryAgainAction;

    /**
     * Polls every 100 ms with no attempt limit until mActivity.isReady() is true, then calls exec
     * exactly once.
     */
    private abstract class CheckReadyRunnable implements Runnable {

        @Override
        public void run() {
            if (!mActivity.isReady()) {
                mHandler.postDelayed(this, 100);
            } else {
                exec();
            }
        }

        public abstract void exec();
    }

    /**
     * Checks the service first and only falls through to the readiness check once isBusy() is
     * false. A RemoteException stops polling, so exec for that event never runs.
     */
    private abstract class CheckBusyRunnable extends CheckReadyRunnable {

        @Override
        public void run() {
            try {
                if (mBeagleService.isBusy()) {
                    mHandler.postDelayed(this, 100);
                } else {
                    super.run();
                }
            } catch (RemoteException e) {
                // Nothing is re-posted after this failure, so this event's UI hook is dropped.
                Log.e(BeagleDefaultServiceListener.this, "error while calling isBusy", e);
            }
        }
    }


    public BeagleDefaultServiceListener(TxtrActivity activity) {
        mActivity = activity;
    }

    public BeagleDefaultServiceListener(TxtrActivity activity, IBeagleService beagleService) {
        mActivity = activity;
        mBeagleService = beagleService;
    }

    public void setBeagleService(IBeagleService beagleService) {
        mBeagleService = beagleService;
    }

    public IBeagleService getBeagleService() {
        return mBeagleService;
    }

    /**
     * The field keeps its reference after dismissing, so repeated calls dismiss the same dialog
     * again.
     */
    public void dismissRetryDialog() {
        if (mRetryDialog != null) {
            Log.d(this, "dismissRetryDialog()");
            mRetryDialog.dismiss();
        }
    }

    /**
     * Every callback below follows the same pattern: it logs on the binder thread, then posts a
     * wrapper so the *UI hook runs on the handler's thread after the required readiness and idle
     * checks.
     */
    public void onFindBeagleStarted() throws RemoteException {
        Log.d(this, "find beagle started");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onFindBeagleStartedUI();
            }
        });
    }

    public void onBeagleNotFound() throws RemoteException {
        Log.d(this, "no beagle device found");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleNotFoundUI();
            }
        });
    }

    public void onBeagleFoundMultiple() throws RemoteException {
        Log.d(this, "multiple beagle devices found");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleFoundMultipleUI();
            }
        });
    }

    public void onBeagleFound(final String bdaddr, final String pid) throws RemoteException {
        Log.d(this, "beagle device found addr=" + bdaddr + " pid=" + pid);
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleFoundUI(bdaddr, pid);
            }
        });
    }

    public void onBeagleConnectionStarted() throws RemoteException {
        Log.d(this, "connection to beagle device started");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleConnectionStartedUI();
            }
        });
    }

    /**
     * Waits only for activity readiness, not for an idle service, so the reconnecting dialog can
     * appear while the service still reports busy.
     */
    public void onBeagleConnectionRetry() throws RemoteException {
        Log.d(this, "retry connection to beagle device");
        mHandler.post(new CheckReadyRunnable() {
            @Override
            public void exec() {
                onBeagleConnectionRetryUI();
            }
        });
    }

    /**
     * Uses only the readiness check. onBeagleConnectedUI does its own busy polling before
     * dismissing the retry dialog.
     */
    public void onBeagleConnected(final Map info, final Map memory, final List books) throws RemoteException {
        Log.d(this, "beagle device connected");

        mHandler.post(new CheckReadyRunnable() {
            @Override
            public void exec() {
                onBeagleConnectedUI(info, memory, books);
            }
        });
    }

    public void onBeagleDisconnected() throws RemoteException {
        Log.d(this, "beagle device disconnected");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleDisconnectedUI();
            }
        });
    }

    public void onReconnectionAttempt() throws RemoteException {
        Log.d(this, "reconnecting beagle device");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onReconnectionAttemptUI();
            }
        });
    }

    public void onConnectionLost() throws RemoteException {
        Log.d(this, "beagle device connection lost");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onConnectionLostUI();
            }
        });
    }

    public void onDRMError() throws RemoteException {
        Log.d(this, "drm error");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onDRMErrorUI();
            }
        });
    }

    public void onRendererError() throws RemoteException {
        Log.d(this, "renderer error");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onRendererErrorUI();
            }
        });
    }

    public void onError(final String msg) throws RemoteException {
        Log.d(this, "beagle error msg=" + msg);
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onErrorUI(msg);
            }
        });
    }

    public void onInfoRetrieved(final Map info, final Map memory, final List books) throws RemoteException {
        Log.d(this, "beagle device info recieved");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onInfoRetrievedUI(info, memory, books);
            }
        });
    }

    /**
     * Like the connection retry, this waits only for readiness, so the start hook is not held back
     * by a busy service.
     */
    public void onBookTransferStarted(final String id, final String title, final String author) throws RemoteException {
        Log.d(this, "book transfer to Beagle started (" + title + ")");
        mHandler.post(new CheckReadyRunnable() {
            @Override
            public void exec() {
                onBookTransferStartedUI(id, title, author);
            }
        });
    }

    public void onBookTransferAlreadyOnGoing(final String id, final String title, final String author) throws RemoteException {
        Log.d(this, "book transfer to Beagle already ongoing (" + title + ")");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBookTransferAlreadyOnGoingUI(id, title, author);
            }
        });
    }

    /**
     * Only curPage == 5 posts anything: pages 4 and 6 are just logged, and the font size hook
     * fires once per transfer that reports page 5.
     */
    public void onBookTransferProgress(final String id, final String title, final String author, final int curPage, final int curPhysicalPage) throws RemoteException {
        Log.d(this, "book transfer to Beagle progress (" + title + "): page " + curPage);
        if (curPage == 5) {
            Log.d(this, "trigger event to display font size tip dialog (" + title + ")");
            mHandler.post(new CheckReadyRunnable() {
                @Override
                public void exec() {
                    onBookTransferProgressShowFontSizeDialogUI();
                }
            });
        }
    }

    public void onBookTransferFinished(final boolean completed, final String id, final String title, final String author) throws RemoteException {
        Log.d(this, "book transfer to Beagle finished (" + title + ") completed=" + completed);
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBookTransferFinishedUI(completed, id, title, author);
            }
        });
    }

    public void onBookDeleted(final boolean successful, final String id, final String title) throws RemoteException {
        Log.d(this, "onBookDeleted(): book id = " + id + "; successful = " + successful);
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBookDeletedUI(successful, id, title);
            }
        });
    }

    public void onBeagleDissociated() throws RemoteException {
        Log.d(this, "beagle device partnering removed");
        mHandler.post(new CheckBusyRunnable() {
            @Override
            public void exec() {
                onBeagleDissociatedUI();
            }
        });
    }


    /**
     * The hooks from here on are no-ops or defaults meant to be overridden. Each runs on the
     * handler's thread only after its wrapper's checks pass.
     */
    public void onFindBeagleStartedUI() {
    }

    public void onBeagleNotFoundUI() {
    }

    public void onBeagleFoundMultipleUI() {
    }

    public void onBeagleFoundUI(String bdaddr, String pid) {
    }

    public void onBeagleConnectionStartedUI() {
    }

    /**
     * Builds a non-cancelable dialog whose only way out is the cancel button. That button asks the
     * service to stopConnecting before dismissing, and if the remote call throws, the dialog stays
     * open. Any previous mRetryDialog reference is overwritten without being dismissed.
     */
    public void onBeagleConnectionRetryUI() {
        AlertDialog.Builder dbuilder = new AlertDialog.Builder(mActivity);

        dbuilder.setTitle(R.string.reconnecting_title).setView(View.inflate(mActivity, R.layout.reconnecting_dialog, null)).setCancelable(false).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    getBeagleService().stopConnecting();
                    dialog.dismiss();
                } catch (RemoteException e) {
                    Log.e(this, "Dismissing reconnect dialog failed: " + e.getMessage());
                }
            }
        });

        mRetryDialog = dbuilder.create();
        mRetryDialog.show();
    }

    /**
     * If the service is idle and a dialog exists, it is dismissed at once. Otherwise a poller
     * re-checks every 100 ms. Example: busy for 250 ms means about three re-posts, then a dismiss
     * if the dialog is non-null. If the service is idle but no dialog exists, the poller runs once
     * and ends.
     */
    public void onBeagleConnectedUI(final Map info, final Map memory, final List books) {
        try {
            if (!getBeagleService().isBusy() && (mRetryDialog != null)) {
                mRetryDialog.dismiss();
            } else {
                // A fresh Handler on the current thread, the one running this UI method, which
                // drives the polling loop below.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        // re-posts itself while the service is busy, then dismisses the retry dialog once
                        try {
                            if (getBeagleService().isBusy()) {
                                handler.postDelayed(this, 100);
                            } else if (mRetryDialog != null) {
                                mRetryDialog.dismiss();
                            }
                        } catch (RemoteException e) {
                            Log.e(this, e.getMessage());
                        }
                    }
                });
            }
        } catch (RemoteException e) {
            Log.e(this, e.getMessage());
        }
    }

    public void onBeagleDisconnectedUI() {
    }

    public void onReconnectionAttemptUI() {
    }

    public void onConnectionLostUI() {
        Toast.makeText(mActivity, R.string.beagleConnectionLostMessage, Toast.LENGTH_SHORT).show();
    }

    public void onDRMErrorUI() {
    }

    public void onRendererErrorUI() {
    }

    /**
     * Takes one of two paths. If a retry dialog exists, it is replaced with a "reconnecting
     * failed" dialog while retries remain. Example with setMaxRetries(2): the first error goes 2→1
     * and shows the dialog, the second goes 1→0 and shows it, and the third only dismisses it.
     * Without a retry dialog, a generic OK error alert is shown instead.
     */
    public void onErrorUI(final String msg) {
        if (mRetryDialog != null) {
            mRetryDialog.dismiss();
            if (mRetryCount != 0) {
                // -1 (unlimited) is never decremented, so the dialog keeps reappearing on every
                // error.
                if (mRetryCount > 0) {
                    mRetryCount--;
                }
                View v = View.inflate(mActivity, R.layout.reconnecting_dialog, null);
                // Reuses the reconnecting layout but hides its progress animation, since no
                // connection attempt is running while this dialog is up.
                v.findViewById(R.id.progress_animation).setVisibility(View.GONE);

                AlertDialog.Builder dbuilder = new AlertDialog.Builder(mActivity);
                dbuilder.setTitle(R.string.reconnecting_failed_title).setView(v).setCancelable(false).setPositiveButton(R.string.tryagain_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no action set, the button only closes the dialog, because
                        // AlertDialog buttons dismiss on click.
                        if (mTryAgainAction != null) {
                            mTryAgainAction.run();
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            getBeagleService().stopConnecting();
                            dialog.dismiss();
                        } catch (RemoteException e) {
                            Log.e(this, "Dismissing reconnect dialog failed: " + e.getMessage());
                        }
                    }
                });

                // Stored as the new retry dialog so the next error, a connection, or an info
                // retrieval dismisses this one, and onErrorUI keeps taking the retry branch.
                mRetryDialog = dbuilder.create();

                // Skips showing a window for an activity that is already going away. The dialog is
                // still stored in mRetryDialog even when not shown.
                if (!mActivity.isFinishing()) {
                    mRetryDialog.show();
                }
            }
        } else {
            AlertDialog.Builder dbuilder = new AlertDialog.Builder(mActivity);
            // A null click listener means OK simply dismisses the alert. This path does not touch
            // mRetryCount.
            dbuilder.setMessage(R.string.generalBeagleErrorDialogText).setCancelable(false).setPositiveButton(R.string.buttonLabelOk, null);

            if (!mActivity.isFinishing()) {
                AlertDialog alert = dbuilder.create();
                alert.show();
            }
        }

    }

    /**
     * Receiving device info counts as a working connection, so any pending retry or failure dialog
     * is closed.
     */
    public void onInfoRetrievedUI(final Map info, final Map memory, final List books) {
        if (mRetryDialog != null) {
            mRetryDialog.dismiss();
        }
    }

    public void onBookTransferStartedUI(String id, String title, String author) {
    }

    public void onBookTransferAlreadyOnGoingUI(String id, String title, String author) {
    }

    public void onBookTransferProgressUI(String id, String title, String author, int curPage, int curPhysicalPage) {
    }

    /**
     * Only an incomplete transfer produces feedback. A completed one is silent by default.
     */
    public void onBookTransferFinishedUI(boolean completed, String id, String title, String author) {
        if (!completed) {
            Toast.makeText(mActivity, R.string.beaglePartiallySentMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public void onBookDeletedUI(final boolean successful, final String id, final String title) {
    }

    public void onBeagleDissociatedUI() {
    }

    public void onBookTransferProgressShowFontSizeDialogUI() {
    }

    /**
     * If connection fails, this action will trigger on try again button (if set).
     * @param tryAgainAction an action for try again button.
     */
    public void setTryAgainAction(Runnable tryAgainAction) {
        mTryAgainAction = tryAgainAction;
    }

    /**
     * Set retry count for reconnect dialog. Default is -1.
     * @param retryCount -1 indicates unlimited, 0 means no reconnect dialog, else amount of reconnects.
     */
    public void setMaxRetries(int retryCount) {
        // Not validated: a value below -1, such as -5, fails both the != 0 and > 0 tests in a way
        // that makes it behave as unlimited and never change.
        mRetryCount = retryCount;
    }

    /**
     * Returns the remaining count, not the configured maximum, so it drops by one after each error
     * dialog shown under a positive limit.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

}
