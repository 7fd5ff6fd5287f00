// Stand-in for the maker's telemetry client. See README.md, "Stand-ins".
package com.garrobex.ddt.telemetry.exceptions;

/**
 * Stand-in for the maker's telemetry client: an event that cannot be sent.
 */
public class EventValidationException extends Exception {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_INVALID_NAME = 2;
    public static final int ERROR_INVALID_ATTRIBUTE = 3;

    private final int mErrorCode;

    public EventValidationException(int errorCode) {
        super("event validation failed: " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
