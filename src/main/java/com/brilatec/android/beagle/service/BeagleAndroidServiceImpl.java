/*
 * Runs as an Android Service that owns the Bluetooth connector and gives bound clients a
 * BeagleServiceImpl wrapped around it. onCreate builds the connector, fetches the
 * NotificationManager and starts an asynchronous bind to the app's local service. onBind returns a
 * binder only for ACTION_BEAGLE_SERVICE intents, and only when the connector exists. The service
 * passes itself as context to BeagleServiceImpl, to BeaglePage and to the connector's pairing
 * screen. Its other methods show or cancel notifications and forward document status changes to
 * the local service binder. Text notifications use two fixed ids, while transfer notifications go
 * through TransferNotificationHelper keyed by book id.
 */
package com.brilatec.android.beagle.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brilatec.android.ILocalService;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.beagle.BeagleConnector;
import com.brilatec.android.beagle.BeaglePage;
import com.brilatec.android.beagle.R;
import com.brilatec.entities.LocalDocument;

import de.sellero.android.util.notification.TransferNotificationHelper;

import java.io.IOException;

/**
 * Android service implementing {@link BeagleAndroidService}.
 */
public class BeagleAndroidServiceImpl extends Service implements BeagleAndroidService {

    /**
     * Persistent text notifications are always posted under this id, so a new one replaces the old
     * and removeConnectedNotification can cancel it.
     */
    public static final int BEAGLE_SERVICE_ONGOING_NOTIFICATION = 101010101;
    /**
     * Non-persistent text notifications share this id, so each one replaces the previous one.
     */
    public static final int BEAGLE_SERVICE_NOTIFICATION = 1010101;
    /**
     * Action of the broadcast sent when one of these notifications is tapped.
     */
    public static final String ACTION_BEAGLE_SERVICE_NOTIFICATION = "com.brilatec.android.beagle.service.action.BEAGLE_SERVICE_NOTIFICATION";
    private static final String TAG = "BeagleAndroidService";

    /**
     * Set in onCreate; every notification method uses it, so none may run before onCreate.
     */
    private NotificationManager mNM;
    private TransferNotificationHelper notificationHelper = new TransferNotificationHelper();

    /**
     * Null until the asynchronous bind delivers the binder in onServiceConnected, and not reset
     * when the connection drops.
     */
    private ILocalService mILocalService;
    /**
     * Created in onBind and stopped in onDestroy when present.
     */
    private IBeagleService mBeagleService;
    /**
     * Left null when its constructor throws IOException; onBind then refuses to bind.
     */
    private BeagleConnector mBC;

    @Override
    public void onCreate() {

        super.onCreate();


        // initialize BeagleConnector
        try {
            // The constructor throws IOException, which is logged here as no Bluetooth.
            mBC = new BeagleConnector(this);
        } catch (IOException e) {
            Log.e(TAG, "onCreate(): No Bluetooth");
            mBC = null;
        }

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        bindLocalService();

        Log.d(TAG, "onCreate(): Beagle Service created...");
    }

    @Override
    public IBinder onBind(Intent intent) {

        IBinder mInternalBinder = null;

        // Any other action, or a missing connector, returns null, so the client receives no
        // binder.
        if (BeagleAndroidService.ACTION_BEAGLE_SERVICE.equals(intent.getAction()) && mBC != null) {

            Log.d(TAG, "onBind(): Beagle Service bound...");
            mBeagleService = new BeagleServiceImpl(this,  mBC);

            // The cast requires BeagleServiceImpl to be an IBinder as well.
            mInternalBinder = (IBinder) mBeagleService;
        }

        return mInternalBinder;
    }

    @Override
    public void onDestroy() {

        // the beagle service only exists if the service was bound
        if (mBeagleService != null) {
            // A RemoteException is ignored so that unbinding and super.onDestroy still run.
            try {
                mBeagleService.stopService();
            } catch (RemoteException re) {
            }
        }

        // Pairs with the bind in onCreate.
        unbindLocalService();

        super.onDestroy();

        Log.d(TAG, "onDestroy(): Beagle Service destroyed...");
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // CONNECTION TO THE LOCAL SERVICE
    // -----------------------------------------------------------------------------------------------------------------------------

    private void bindLocalService() {


        Log.d(TAG, "BeagleService.bindLocalService()");
        // setPackage limits the implicit action intent to this app, which Android requires before
        // it will bind an implicit service intent.
        Intent serviceIntent = new Intent("com.brilatec.android.beagle.service.action.LocalService");
        serviceIntent.setPackage(this.getPackageName());
        // BIND_AUTO_CREATE starts the local service if needed; the call returns before the
        // connection exists, so mILocalService is still null after the log line below.
        bindService(serviceIntent, mLocalServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "BeagleService.bindLocalService(): remote LocalService bound!");

    }

    private void unbindLocalService() {


        unbindService(mLocalServiceConnection);
        Log.d(TAG, "BeagleService.unbindLocalService(): remote LocalService unbound!");

    }

    private ServiceConnection mLocalServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder b) {


            // Wraps the raw binder in the AIDL interface used by updateBeagleStatusForDocument.
            mILocalService = ILocalService.Stub.asInterface(b);

        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    // to let us display notificatios
    private void showTextNotification(CharSequence title, CharSequence message, boolean persistent) {


        // The tap intent only broadcasts ACTION_BEAGLE_SERVICE_NOTIFICATION. For example,
        // persistent=true sets the ongoing flag and posts under 101010101, while false posts under
        // 1010101.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_BEAGLE_SERVICE_NOTIFICATION), 0);
        // create the notifications
        Notification nn = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setOngoing(persistent)
                .setContentIntent(pi)
                .build();
        // add it to the notification manager
        mNM.notify((persistent) ? BEAGLE_SERVICE_ONGOING_NOTIFICATION : BEAGLE_SERVICE_NOTIFICATION, nn);
    }

    private void cancelNotification(int notificationId) {


        // Removes only the notification with the given id.
        mNM.cancel(notificationId);
    }

    @Override
    public boolean isSecureBeaglePairing() {
    	// Reads the flag from the application's configuration, so getApplication() must return a
    	// TxtrApplication or the cast throws.
    	TxtrApplication app =(TxtrApplication)getApplication();    	
    	return app.getAppConfig().isSecureBeaglePairing();
    }

	@Override
	public BeaglePage createBeaglePage(Bitmap bitmap,int pageNumber,int sectionNumber,int pageCount,int sectionCount) {
		// Passes this service as the page's context.
		return new BeaglePage(this,  bitmap, pageNumber, sectionNumber, pageCount, sectionCount);
	}
    @Override
    public BeaglePage createBeaglePage(Bitmap coverPage, String title, String author) {
        return new BeaglePage(this,  coverPage, title, author);
    }

	@Override
	public void showPairingBluetoothSettings(BeagleConnector beagleConnector) {
        // try to show pairing dialog via bluetooth
        try {
            // Every exception is caught and logged, so the caller gets no signal that the screen
            // failed to open.
            beagleConnector.showPairingBluetoothSettings(this);
        } catch (Exception e) {
            // the pairing settings could not be opened; only logged
            Log.e(TAG, "showPairingBluetoothSettings(): Something went wrong: " + e.getMessage());
        }
		
	}

    /**
     * Updates the beagle status of the document
     * 
     * @param documentId
     *            ID of the document
     * @param beagleStatus
     *            New status of the document
     */
    @Override
    public void updateBeagleStatusForDocument(String documentId, LocalDocument.BeagleStatus beagleStatus) {
        // Status updates made before the local service connects are dropped silently; getValue()
        // turns the enum into the value sent across the AIDL call.
        if (mILocalService != null) {
            try {
                mILocalService.updateBeagleStatusForDocument(documentId, beagleStatus.getValue());
            } catch (RemoteException e) {
                Log.e(TAG, "deleteBook(): error updating beagle status for document: " + documentId);

            }
        }
    }

    /**
     * show textual notification about connect status to user
     */
    @Override
    public void showConnectedNotification() {

        // Persistent, so it uses the ongoing id that removeConnectedNotification cancels.
        showTextNotification(getText(R.string.beagle_service_connected),
                getText(R.string.beagle_service_connected_message), true);
    }

    @Override
    public void removeConnectedNotification() {

        cancelNotification(BEAGLE_SERVICE_ONGOING_NOTIFICATION);

    }

    /**
     * removes all beagle service notifications
     */
    @Override
    public void cancelAllNotifications() {

        // Removes every notification this app has posted, both the text ones and those shown
        // through notificationHelper.
        mNM.cancelAll();
    }

    /**
     * show notification about the beginning of a transfer to user
     * 
     * @param id
     *            ID of the Book
     */
    @Override
    public void showInitializingTransferNotification(String id, String bookTitle) {

        // Uses the application context; the same id passed here is later given to updateTransfer,
        // completeTransfer and cancelTransfer to target this transfer.
        notificationHelper.startTransfer(getApplicationContext(), id, R.drawable.ic_logo,
                R.drawable.ic_logo, bookTitle, getString(R.string.beagle_service_sending, bookTitle),
                getString(R.string.beagle_service_initializing, bookTitle), new Intent(
                        ACTION_BEAGLE_SERVICE_NOTIFICATION), false);
    }

    /**
     * update ongoing notification about state of transfer to user
     * 
     * @param id
     *            ID of the book
     * @param progress
     *            transfer progress in percent
     */
    @Override
    public void updateTransferNotification(String id, String bookTitle, int progress) {

        // Progress is a percentage; the text is rebuilt from the title on each call.
        notificationHelper.updateTransfer(id, getString(R.string.beagle_service_sending, bookTitle),
                progress);
    }

    /**
     * show notification about completed transfer to user
     * 
     * @param id
     *            ID of the book
     */
    @Override
    public void showTransferCompletedNotification(String id, String bookTitle) {

        String state = getString(R.string.beagle_service_sending_complete);

        // The first text reads "<bookTitle>: <state>", for example a title followed by the
        // sending-complete string.
        notificationHelper.completeTransfer(id, bookTitle + ": " + state, state);
    }

    /**
     * show notification about unsuccessful transfer of book to user
     * 
     * @param id
     *            ID of the book
     */
    @Override
    public void showTransferIncompleteNotification(String id, String bookTitle) {

        String state = getString(R.string.beagle_service_sending_incomplete);
        // Same text layout as the completed case, but the transfer is cancelled in the helper.
        notificationHelper.cancelTransfer(id, bookTitle + ": " + state, state);
    }

    /**
     * show notification about the re-invocation of a transfer to user
     * 
     * @param id
     *            ID of the book
     */
    @Override
    public void showReinvokeTransferNotification(String id) {

        // Calls the updateTransfer overload that takes no progress value, changing only the text
        // for this book id.
        notificationHelper.updateTransfer(id, getString(R.string.beagle_service_sending_reconnect));
    }

}
