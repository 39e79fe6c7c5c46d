/*
 * Client error codes for terminology lookups: PI.400 codes for a missing terminology name or
 * version and a PI.404 code when no terminologies are found; code and message are fixed per
 * constant and returned as stored.
 */
package net.sollatro.oce.clients.terminology.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the terminology client.
 */
public enum TerminologyErrorCode implements ClientErrorCode {

    MISSING_TERMINOLOGY_NAME("PI.400.7.1", "Missing terminology name"),
    MISSING_TERMINOLOGY_VERSION("PI.400.7.2", "Missing terminology version"),
    NODATA_TERMINOLOGIES("PI.404.7.3", "No terminologies found");

    private final String code;

    private final String message;

    TerminologyErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
