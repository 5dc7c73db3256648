/*
 * Subtype of TxtrException that adds no state, only a no-argument and a message constructor.
 */
package com.brilatec.connector.impl;

public class AuthenticationInvalidTxtrException extends TxtrException {

    public AuthenticationInvalidTxtrException() {
    }

    public AuthenticationInvalidTxtrException(String message) {
        super(message);
    }

}
