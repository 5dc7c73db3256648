/*
 * Prefixes caller ids with "upload_" so uploads share the static registry without clashing with
 * downloads. For example, id "7" becomes "upload_7". startUpload must run first, because it loads
 * the texts from the provider and registers the notification with the platform upload icons.
 */
package de.sellero.android.util.notification;

import android.content.Context;
import android.content.Intent;

public class UploadNotificationHelper extends TransferNotificationHelper {

	private static final String ID_PREFIX = "upload_";

	public void startUpload(Context context, String id, String title, final Intent intent, final boolean indeterminate,
                            NotificationConfigurationProvider notificationConfigurationProvider) {
		setMessages(notificationConfigurationProvider);

		startTransfer(context, ID_PREFIX + id, TransferType.UPLOAD, title, intent, indeterminate);
	}

	public void updateUpload(String id, int progress) {
		updateTransfer(ID_PREFIX + id, progress);
	}

	public void cancelUpload(String id) {
		cancelTransfer(ID_PREFIX + id);
	}


    public void completeUpload(String id) {
        completeTransfer(ID_PREFIX + id);
    }
}
