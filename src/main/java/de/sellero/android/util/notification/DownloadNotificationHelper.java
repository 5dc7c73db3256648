/*
 * Gives each download id a "download_" prefix before passing it to the shared transfer registry,
 * so a download and an upload with the same id stay separate. For example, id "42" becomes
 * "download_42". startDownload must come before the other calls, because it loads the texts from
 * the provider and registers the notification with the platform download icons.
 */
package de.sellero.android.util.notification;

import android.content.Context;
import android.content.Intent;

public class DownloadNotificationHelper extends TransferNotificationHelper {

    private static final String ID_PREFIX = "download_";

    public void startDownload(Context context, String id, String title, final Intent intent,
                              final boolean indeterminate,
                              NotificationConfigurationProvider notificationConfigurationProvider) {

        setMessages(notificationConfigurationProvider);
        startTransfer(context, ID_PREFIX + id, TransferType.DOWNLOAD, title, intent, indeterminate);
    }

    public void updateDownload(String id, int progress) {
        updateTransfer(ID_PREFIX + id, progress);
    }

    public void cancelDownload(String id) {
        cancelTransfer(ID_PREFIX + id);
    }

    public void completeDownload(String id) {
        completeTransfer(ID_PREFIX + id);
    }

}
