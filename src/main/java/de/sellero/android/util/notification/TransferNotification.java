/*
 * Builds and reposts one Android status-bar notification through a transfer's life: start posts an
 * ongoing entry, update reposts it with a progress bar, and complete and cancel repost it as a
 * dismissible entry. Each instance takes a process-wide id from a class counter and uses it as
 * both the notification id and the PendingIntent request code, so every call replaces the same
 * entry. configure must run first, or the public calls throw AssertionError. start, complete and
 * cancel also need an intent from setOnSelectIntent, because they write to it.
 */
package de.sellero.android.util.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.brilatec.android.R;

class TransferNotification {

	/**
	 * Shared across all instances; the constructors hand out 1, 2, 3 and so on in creation order.
	 */
	private static int LAST_ID = 1;

	private final Context context;
	private final int id;
	private final int inProgressIcon;
	private final int doneIcon;
	private final String title;
	private final boolean indeterminate;

	private Notification notification;
	private boolean configured;
	private Intent onSelectIntent;

	private String messageInitializing;
	private String messageTransferring;
	private String messageTransferCompleted;
	private String messageTransferCancelled;

	public TransferNotification(Context context,
			final int inProgressIcon, final int doneIcon, String title,
			final boolean indeterminate) {
		this.context = context;
		this.title = title;
		this.inProgressIcon = inProgressIcon;
		this.doneIcon = doneIcon;
		this.indeterminate = indeterminate;

		// The class lock keeps two threads constructing at once from reading the same counter
		// value and sharing a notification id.
		synchronized (TransferNotification.class) {
			id = LAST_ID++;
		}
	}

	/**
	 * Accepts any values without checks; only the configured flag is tested later.
	 */
	public void configure(String initializingMessage, String tarnsferMessage,
			String completedMessage, String cancelledMessage) {

		messageInitializing = initializingMessage;
		messageTransferring = tarnsferMessage;
		messageTransferCompleted = completedMessage;
		messageTransferCancelled = cancelledMessage;

		configured = true;
	}

	private void assertConfigured() {
		if (!configured) {
			throw new AssertionError(TransferNotification.class.getSimpleName()
					+ "instance is not configured.");
		}
	}

	public void start() {
		start(false);
	}

	/**
	 * With initializing true, the bar is always indeterminate; otherwise the instance's own flag
	 * decides. For example, transferring text "Downloading" with title "Book" yields content text
	 * "Downloading: Book".
	 */
	public void start(boolean initializing) {

		if (initializing) {
			start(messageTransferring + ": " + title, messageInitializing,
					true);
		} else {
			start(messageTransferring + ": " + title, "",
					indeterminate);
		}
	}

	@TargetApi(16)
	@SuppressWarnings("deprecation")
	public void start(String statusBarMessage, String message,
			boolean indeterminate) {

		assertConfigured();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Modifies the caller's Intent object itself, since setOnSelectIntent stores the reference
		// as given.
		onSelectIntent.putExtra("state", "downloading");
		// Using the notification id as the request code keeps each transfer's PendingIntent
		// distinct, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				onSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(statusBarMessage)
                .setSmallIcon(inProgressIcon)
                .setOngoing(true)
                .setContentIntent(contentIntent)
				.extend(getExtender(context))
                .build();

		notificationManager.notify(id, notification);
	}

	/**
	 * Both no-progress overloads force an indeterminate bar at 0; the int overloads use the
	 * instance flag instead.
	 */
	public void update() {
		update(messageTransferring, 0, true);
	}

	public void update(String statusBarMessage) {
		update(statusBarMessage, 0, true);
	}

	public void update(int progress) {
		update(messageTransferring, progress, indeterminate);
	}

	public void update(String statusBarMessage, int progress) {
		update(statusBarMessage, progress, indeterminate);
	}

	@SuppressWarnings("deprecation")
	private void update(String statusBarMessage, int progress,
			boolean indeterminate2) {

		assertConfigured();

		// Until start has built a notification, updates do nothing.
		if (notification != null) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

            // This rebuild sets no content intent.
            notification = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(statusBarMessage)
					.setSmallIcon(R.drawable.ic_logo)
					.setOngoing(true)
					.setProgress(100, progress, indeterminate2)
					.extend(getExtender(context))
					.build();

			notificationManager.notify(id, notification);
		}
	}

	/**
	 * The content text shows the completed message alone; the title already carries the name.
	 */
	public void complete() {
		complete(messageTransferCompleted + ": " + title,
				messageTransferCompleted);
	}

	@SuppressWarnings("deprecation")
	public void complete(String statusBarMessage, String message) {

		assertConfigured();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		onSelectIntent.putExtra("state", "downloaded");
		// Tapping a completed entry fires the library-shelf action intent, not the intent stored
		// for start and cancel.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				createOpenLibraryIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_logo)
                .setOngoing(false)
                .setContentIntent(contentIntent)
				.extend(getExtender(context))
                .build();
		notificationManager.notify(id, notification);
	}


	public void cancel() {
		cancel(messageTransferCancelled + ": " + title, messageTransferCancelled
		);
	}

	@SuppressWarnings("deprecation")
	public void cancel(String statusBarMessage, String message) {

		assertConfigured();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A cancelled entry still opens the stored intent, now marked with the "cancelled" state.
		onSelectIntent.putExtra("state", "cancelled");
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				onSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_logo)
                .setOngoing(false)
                .setContentIntent(contentIntent)
				.extend(getExtender(context))
                .build();

		// Reuses the same id, so this replaces the in-progress entry instead of adding a second
		// one.
		notificationManager.notify(id, notification);
	}

	public int getId() {
		return id;
	}

	public void setOnSelectIntent(Intent onSelectIntent) {
		this.onSelectIntent = onSelectIntent;
	}

	private Intent createOpenLibraryIntent() {
		// An action-only intent with no component; the system chooses the receiving activity when
		// it is tapped.
		Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
		return intent;
	}

	/**
	 * Decodes the wearable background bitmap again on every start, update, complete or cancel, and
	 * attaches it through a WearableExtender.
	 */
	private static NotificationCompat.WearableExtender getExtender(Context context){
		Bitmap background = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.wear_notification_background);
		NotificationCompat.WearableExtender extender =
				new NotificationCompat.WearableExtender()
						.setBackground(background);

		return extender;
	}
}
