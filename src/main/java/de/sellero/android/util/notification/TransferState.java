/*
 * Lists the two transfer states: transferring and cancelled.
 */
package de.sellero.android.util.notification;

public enum TransferState {
	TRANSFERRING,
	CANCELLED
}
