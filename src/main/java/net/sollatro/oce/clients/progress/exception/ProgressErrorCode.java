/*
 * Client error code for progress requests made without a uuid; its code string and message are set
 * once in the constructor and exposed through ClientErrorCode.
 */
package net.sollatro.oce.clients.progress.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the progress client.
 */
public enum ProgressErrorCode implements ClientErrorCode {

    MISSING_UUID("PI.400.13.1", "UUID must be provided");

    private final String code;

    private final String message;

    ProgressErrorCode(String code, String message) {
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
