/*
 * Declares two DRM operations, device activation and document fulfilment, and both may fail with a
 * DRMException. The exception sorts its message into a Reason by substring matching, so callers
 * can branch on known failure codes without parsing text. Fulfilment reports progress for the
 * downloading document through a DownloadProgressUpdater.
 */
package com.brilatec.android.renderer;

import com.brilatec.entities.OnlineDocument;

public interface DRMManager {
    class DRMException extends Exception {
        private static final long serialVersionUID = 314027001670853493L;

        public enum Reason {
            TOO_MANY_ACTIVATIONS,
            AUTHENTIFICATION_FAILED,
            ALREADY_FULFILLED,
            E_ADEPT_REQUEST_EXPIRED,
            NOT_ENOUGH_SPACE,
            UNKNOWN,
        }

        /**
         * The checks run in order and the first code found wins, so a message with none of them
         * maps to UNKNOWN. A null message throws NullPointerException.
         */
        public DRMException(final String message) {
            super(message);
            if (message.contains("E_ACT_TOO_MANY_ACTIVATIONS")) {
                reason = Reason.TOO_MANY_ACTIVATIONS;
            } else if (message.contains("E_AUTH_FAILED")) {
                reason = Reason.AUTHENTIFICATION_FAILED;
            } else if (message.contains("ALREADY_FULFILLED_BY_ANOTHER_USER")) {
                reason = Reason.ALREADY_FULFILLED;
            } else if (message.contains("E_ADEPT_REQUEST_EXPIRED")) {
                reason = Reason.E_ADEPT_REQUEST_EXPIRED;
            } else if (message.contains("NOT_ENOUGH_SPACE")) {
                reason = Reason.NOT_ENOUGH_SPACE;
            } else {
                reason = Reason.UNKNOWN;
            }
        }

        public Reason getReason() {
            return reason;
        }

        public final Reason reason;
    }

    String activateDevice(String userName, String password, String cardName, String cardNumber)
            throws DRMException;

    String fulfillDocument(String url, String deviceId, String userName, String userPassword,
            String vendor, String serialNumber, String activationId,
            DownloadProgressUpdater downloaderProgressUpdater, OnlineDocument downloadingDocument)
                    throws DRMException;
}
