package com.brilatec.connector.impl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception common to all server-related errors.
 */
public class TxtrException extends IOException {

    public static final int UNKNOWN_ERROR = -1;

    /**
     * 598 and 599 lie outside the standard HTTP status codes, so they cannot clash with a real
     * server status.
     */
    public static final int READ_TIMEOUT_ERROR = 598;

    public static final int CONNECT_TIMEOUT_ERROR = 599;

    private String m_rawError;

    private int m_code;

    private ErrorCode m_reaktorErrorCode;

    private String m_callId;

    private String m_message;

    private String m_reaktorErrorCodeAsString;

    /**
     * Leaves the code at 0 and the error code null.
     */
    public TxtrException() {
        super();
    }

    /**
     * The message is parsed as {"error":{"code","callId","msg","reaktorErrorCode"}}. Text that is
     * not JSON, or lacks "error", leaves code UNKNOWN_ERROR and error code UNKNOWN.
     */
    public TxtrException(String msg) {
        this.m_rawError = msg;

        try {
            JSONObject json = new JSONObject(msg);
            JSONObject errorNode = json.optJSONObject("error");
            if (errorNode == null) {
                this.m_code = UNKNOWN_ERROR;
                this.m_reaktorErrorCode = ErrorCode.UNKNOWN;
            }
            else {
                this.m_code = errorNode.optInt("code", UNKNOWN_ERROR);
                this.m_callId = errorNode.optString("callId", null);
                this.m_message = errorNode.optString("msg", null);
                this.m_reaktorErrorCodeAsString = errorNode.optString("reaktorErrorCode", null);
                // The literal text "null" is treated as absent. An unrecognised name becomes
                // UNKNOWN but keeps its original text.
                if ((this.m_reaktorErrorCodeAsString != null) && !(this.m_reaktorErrorCodeAsString.equals("null"))) {
                    try {
                        this.m_reaktorErrorCode = ErrorCode.valueOf(this.m_reaktorErrorCodeAsString);
                        if (this.m_reaktorErrorCode.equals(ErrorCode.INTERNAL_SERVER_ERROR)) {
                            // The server message is replaced with a generic text for internal
                            // server errors.
                            this.setMessage("Our service is currently unavailable. Please try again later or contact customer service.");
                        }
                    }
                    catch (IllegalArgumentException e) {
                        this.m_reaktorErrorCode = ErrorCode.UNKNOWN;
                    }
                }
                else {
                    this.m_reaktorErrorCodeAsString = null;
                    this.m_reaktorErrorCode = ErrorCode.UNKNOWN;
                }

                if ((this.m_callId != null) && this.m_callId.equals("null")) {
                    this.m_callId = null;
                }
            }
        }
        catch (JSONException e) {
            this.m_code = UNKNOWN_ERROR;
            this.m_reaktorErrorCode = ErrorCode.UNKNOWN;
        }

    }

    /**
     * @return the code
     */
    public int getCode() {
        return this.m_code;
    }

    /**
     * @return the callId
     */
    public String getCallId() {
        return this.m_callId;
    }

    /**
     * @return the message
     */
    @Override
    public String getMessage() {
        // The text is not passed to the superclass, so this returns the parsed "msg" and is null
        // when none was found.
        return this.m_message;
    }

    /**
     * @return the reaktorError
     */
    public String getReaktorErrorCodeAsString() {
        return this.m_reaktorErrorCodeAsString;
    }

    /**
     * @return the reaktorError
     */
    public ErrorCode getErrorCode() {
        return this.m_reaktorErrorCode;
    }

    /**
     * @return the rawError
     */
    public String getRawError() {
        return this.m_rawError;
    }

    /**
     * @param e the rawError to set
     */
    public void setRawError(String e) {
        this.m_rawError = e;
    }

    /**
     * @param reaktorError the reaktorError to set
     */
    public void setReaktorError(ErrorCode reaktorError) {
        // The enum and its text form are kept in step. A null argument throws
        // NullPointerException.
        this.m_reaktorErrorCode = reaktorError;
        this.m_reaktorErrorCodeAsString = reaktorError.toString();
    }

    /**
     * @param m the message to set
     */
    public void setMessage(String m) {
        this.m_message = m;
    }

    /**
     * @param c the code to set
     */
    public void setCode(int c) {
        this.m_code = c;
    }

    /**
     * An enum used to qualify the cause of the exception. e.g. ILLEGAL_ARGUMENT_ERROR for bad method call arguments.
     */
    public enum ErrorCode {

        /** Invalid method call arguments. */
        ILLEGAL_ARGUMENT_ERROR,

        /** Error during server call. */
        INTERNAL_SERVER_ERROR,

        /** Illegal call error. */
        ILLEGAL_CALL,

        /** Entity was not found. */
        UNKNOWN_ENTITY_ERROR,

        /** ACSM parse error. */
        ACSM_PARSE_ERROR,

        /** Invalid Ingram Url error. */
        INVALID_INGRAM_URL,

        /** Cannot fetch ACSM file. */
        INGRAM_ACSM_FETCH_ERROR,

        /** Invalid url in ACSM file. */
        INVALID_URL_IN_ACSM,

        /** Network error. */
        NETWORK_ERROR,
        /** Invalid authentication. */
        AUTHENTICATION_INVALID,
        /** User disabled. */
        USER_DISABLED,
        /** Insufficient rights to perform call. */
        INSUFFICIENT_RIGHTS,
        /** Proxy connection error. */
        PROXY_CONNECTION_ERROR,
        /** Call in progress. */
        CALL_IN_PROGRESS,

        /** If error code is unknown. */
        UNKNOWN,
        
        /**Connection timeout*/
        CONNECT_TIMEOUT,
        /**Read timeout*/
        READ_TIMEOUT

    }
}
