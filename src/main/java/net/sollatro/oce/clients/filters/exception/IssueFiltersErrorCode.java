/*
 * Client error codes for issue filters; the single constant reports an unknown filter, and each
 * getter returns the code or message fixed in the constructor.
 */
package net.sollatro.oce.clients.filters.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the issue filters client.
 */
public enum IssueFiltersErrorCode implements ClientErrorCode {

    FILTER_NOT_FOUND("PI.404.12.1", "Issue filter not found");

    private final String code;

    private final String message;

    IssueFiltersErrorCode(String code, String message) {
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
