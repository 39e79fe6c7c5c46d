/*
 * Client error code for a standards request that yields no data; it stores a code string and a
 * message and returns both unchanged through ClientErrorCode.
 */
package net.sollatro.oce.clients.standards.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the standard client.
 */
public enum StandardErrorCode implements ClientErrorCode {

    STANDARD_DATA_NOT_FOUND("PI.404.5.1", "Standard data not found");

    private final String code;

    private final String message;

    StandardErrorCode(String code, String message) {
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
