/*
 * Client error codes for groups: one constant, for a group that is not found, whose code and
 * message are fixed at construction and returned as stored.
 */
package net.sollatro.oce.clients.groups.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the groups client.
 */
public enum GroupErrorCode implements ClientErrorCode {

    GROUP_NOT_FOUND("PI.404.9.1", "Group not found");

    private final String code;

    private final String message;

    GroupErrorCode(String code, String message) {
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
