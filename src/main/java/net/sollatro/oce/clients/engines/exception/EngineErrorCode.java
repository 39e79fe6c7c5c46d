/*
 * Client error codes for the engines client; its one constant marks an engine that could not be
 * found and pairs a fixed code string with a fixed message.
 */
package net.sollatro.oce.clients.engines.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the engines client.
 */
public enum EngineErrorCode implements ClientErrorCode {

    ENGINE_NOT_FOUND("PI.404.8.1", "Engine not found");

    private final String code;

    private final String message;

    EngineErrorCode(String code, String message) {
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
