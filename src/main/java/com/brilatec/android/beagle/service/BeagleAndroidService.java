package com.brilatec.android.beagle.service;

import android.graphics.Bitmap;

import com.brilatec.android.beagle.BeagleConnector;
import com.brilatec.android.beagle.BeaglePage;
import com.brilatec.entities.LocalDocument;

public interface BeagleAndroidService {
    
    /**
     * The implementation returns a binder from onBind only for intents with this action, and only
     * when Bluetooth was available at creation.
     */
    String ACTION_BEAGLE_SERVICE = "com.brilatec.android.beagle.service.action.BEAGLE_SERVICE";

    /**
	 * Whether secure beagle pairing is configured for the application.
	 */
	boolean isSecureBeaglePairing();
	
	/**
	 * BeagleAndroidServiceImpl logs a failure to open the settings instead of throwing it to the
	 * caller.
	 */
	void showPairingBluetoothSettings(BeagleConnector beagleConnector);

    /**
     * Updates the beagle status of the document
     *
     * @param id
     *            ID of the document
     * @param beagleStatus
     *            New status of the document
     */
    void updateBeagleStatusForDocument(String id, LocalDocument.BeagleStatus beagleStatus);

    /**
     * show textual notification about connect status to user
     */
    void showConnectedNotification();

    /**
     * removes all beagle service notifications
     */
    void cancelAllNotifications();

    /**
     * show notification about the beginning of a transfer to user
     * 
     * @param id
     *            ID of the Book
     */
    void showInitializingTransferNotification(String id, String bookTitle);
    
    /**
     * Overload for the cover page. The one below builds a numbered content page within a section.
     */
    BeaglePage createBeaglePage(Bitmap coverPage, String title, String author); 
    BeaglePage createBeaglePage(Bitmap bitmap,int pageNumber,int sectionNumber,int pageCount,int sectionCount);
    
    /**
     * update ongoing notification about state of transfer to user
     * 
     * @param id
     *            ID of the book
     * @param progress
     *            transfer progress in percent
     */
    void updateTransferNotification(String id, String bookTitle, int progress);

    /**
     * show notification about completed transfer to user
     * 
     * @param id
     *            ID of the book
     */
    void showTransferCompletedNotification(String id, String bookTitle);

    /**
     * removes the connected notification
     */
    void removeConnectedNotification();

    /**
     * show notification about unsuccessful transfer of book to user
     * 
     * @param id
     *            ID of the book
     */
    void showTransferIncompleteNotification(String id, String bookTitle);

    /**
     * show notification about the re-invocation of a transfer to user
     * 
     * @param id
     *            ID of the book
     */
    void showReinvokeTransferNotification(String id);

}
