/*
 * Converts a connect or read timeout into a TxtrException carrying a fixed message, the cause's
 * message as the raw error, a matching error code and the original stack trace.
 */
package com.brilatec.connector.impl;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class TimeoutTxtrException extends TxtrException{
	
	public TimeoutTxtrException(ConnectTimeoutException e) {
		setMessage("The server does not handle the connection before the timeout");
		setRawError(e.getMessage());
		setReaktorError(ErrorCode.CONNECT_TIMEOUT);
		// Reuses the cause's stack trace so that the wrapper reports where the timeout happened.
		setStackTrace(e.getStackTrace());
		setCode(CONNECT_TIMEOUT_ERROR);
	}

	public TimeoutTxtrException(SocketTimeoutException e) {

		setMessage("The server does not serve the connection before the socket timeout");
		setRawError(e.getMessage());
		setReaktorError(ErrorCode.READ_TIMEOUT);
		setStackTrace(e.getStackTrace());
		setCode(READ_TIMEOUT_ERROR);
	}

}
