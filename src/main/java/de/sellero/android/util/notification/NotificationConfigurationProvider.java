/*
 * Supplies the in-progress, completed and cancelled texts shown on transfer notifications.
 */
package de.sellero.android.util.notification;

public interface NotificationConfigurationProvider {
    String getMessageTransferring();
    String getMessageTransferCompleted();
    String getMessageTransferCancelled();
}
