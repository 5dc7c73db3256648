/*
 * IOException subtype that IoOperationWithTimeout throws when its task misses the timeout.
 */
package de.sellero.android.util.concurrency;

import java.io.IOException;

public class IoTimeoutException extends IOException {

	private static final long serialVersionUID = 1L;

	public IoTimeoutException() {
		super();
	}

	public IoTimeoutException(String msg) {
		super(msg);
	}
}
