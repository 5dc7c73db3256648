/*
 * An IOException that signals a missing network connection, with "No Internet Connection" as its
 * default message.
 */
package com.brilatec.android.services;

import java.io.IOException;

public class ConnectivityException extends IOException {

	private static final String defaultMessage = "No Internet Connection";

	public ConnectivityException() {
		this(defaultMessage);
	}

	public ConnectivityException(String message) {
		super(message);
	}

}
