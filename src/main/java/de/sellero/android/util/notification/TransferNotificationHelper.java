/*
 * Acts as a registry and facade: it maps transfer id strings to TransferNotification objects and
 * forwards start, update, complete and cancel to them. Texts set through setMessages are copied
 * into each notification when it is created, so a later setMessages call does not change
 * notifications already started. The map is static and shared by every helper instance, including
 * the download and upload subclasses. Starting an id again replaces its entry with a new
 * notification under a new system id. Update, complete and cancel on an unknown id do nothing.
 */
package de.sellero.android.util.notification;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransferNotificationHelper {

	/**
	 * These hold the texts only until the next startTransfer passes them into a new notification.
	 */
	private String messageInitializing;
	private String messageTransferring;
	private String messageTransferCompleted;
	private String messageTransferCancelled;

	enum TransferType {
		DOWNLOAD, UPLOAD
	}

	/**
	 * A synchronized map created by the first constructor call and reused by every later instance.
	 */
	private static Map<String, TransferNotification> sNotifications;

	public TransferNotificationHelper() {
		if (sNotifications == null) {
			sNotifications = Collections
					.synchronizedMap(new HashMap<String, TransferNotification>());
		}
	}

	public void setMessages(String messageInitializing,
			String messageTransferring, String messageCompleted,
			String messageCancelled) {
		this.messageInitializing = messageInitializing;
		this.messageTransferring = messageTransferring;
		messageTransferCompleted = messageCompleted;
		messageTransferCancelled = messageCancelled;
	}

	/**
	 * Clears the initializing text, because the provider offers none.
	 */
	public void setMessages(NotificationConfigurationProvider notificationConfigurationProvider) {
		messageInitializing = null;
		messageTransferring = notificationConfigurationProvider.getMessageTransferring();
		messageTransferCompleted = notificationConfigurationProvider.getMessageTransferCompleted();
		messageTransferCancelled = notificationConfigurationProvider.getMessageTransferCancelled();
	}

	/**
	 * UPLOAD picks the platform upload icons; any other type, including null, picks the download
	 * icons.
	 */
	public String startTransfer(Context context, String transferId,
			TransferType transferType, String title, final Intent intent, final boolean indeterminate) {

		return (transferType == TransferType.UPLOAD) ?

		startTransfer(context, transferId, android.R.drawable.stat_sys_upload,
				android.R.drawable.stat_sys_upload_done, title, intent, indeterminate)
				:

				startTransfer(context, transferId,
						android.R.drawable.stat_sys_download,
						android.R.drawable.stat_sys_download_done, title, intent, indeterminate);
	}

	/**
	 * Uses one icon for both the in-progress and done states.
	 */
	public String startTransfer(Context context, String transferId,
			int inProgressIcon, String title, final Intent intent,
			final boolean indeterminate) {

		return startTransfer(context, transferId, inProgressIcon,
				inProgressIcon, title, intent, indeterminate);
	}

	public String startTransfer(Context context, String transferId,
			final int inProgressIcon, final int doneIcon, String title,
			String statusBarMessage, String message, final Intent intent,
			final boolean indeterminate) {

		TransferNotification notification = new TransferNotification(context,
				inProgressIcon, doneIcon, title, indeterminate);
		notification.configure(messageInitializing, messageTransferring,
								messageTransferCompleted, messageTransferCancelled);
		notification.setOnSelectIntent(intent);

		// The map entry is stored before the post, so updates can find it as soon as start
		// returns.
		sNotifications.put(transferId, notification);
		// Always starts indeterminate, whatever the flag; the flag still applies to later progress
		// updates.
		notification.start(statusBarMessage, message, true);
		return transferId;
	}

	public String startTransfer(Context context, String transferId,
                                final int inProgressIcon, final int doneIcon, String title, final Intent intent,
                                final boolean indeterminate) {

		TransferNotification notification = new TransferNotification(context,
				inProgressIcon, doneIcon, title, indeterminate);
		notification.configure(messageInitializing, messageTransferring,
				messageTransferCompleted, messageTransferCancelled);
		notification.setOnSelectIntent(intent);
		sNotifications.put(transferId, notification);
		// Starts without the initializing text, so the content shows the transferring message and
		// title.
		notification.start();
		return transferId;
	}

	/**
	 * progress is a percentage from 0 to 100, because TransferNotification fixes the bar maximum
	 * at 100.
	 */
	public void updateTransfer(String transferId, int progress) {


		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.update(progress);
		}
	}

	public void updateTransfer(String transferId) {

		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.update();
		}
	}
	
	public void updateTransfer(String transferId, String message) {
		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.update(message);
		}
	}

	public void updateTransfer(String transferId, String message, int progress) {
		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.update(message, progress);
		}
	}

	public void completeTransfer(String transferId) {

		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.complete();
		}
	}


	public void completeTransfer(String transferId, String statusBarMessage, String message) {
		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.complete(statusBarMessage, message);
		}
	}

	public void cancelTransfer(String transferId) {

		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.cancel();
		}
	}

	public void cancelTransfer(String transferId, String statusBarMessage, String message) {
		TransferNotification notification = getNotification(transferId);
		if (notification != null) {
			notification.cancel(statusBarMessage, message);
		}
	}
	
	/**
	 * Returns null when the id was never started; every caller checks for that.
	 */
	private TransferNotification getNotification(String transferId) {

		TransferNotification notification = sNotifications.get(transferId);
		return notification;
	}
}
