/*
 * Validator error codes, each pairing a dotted code string with a fixed message and exposing both
 * through ClientErrorCode. Every code has 400 as its second segment except JOB_STATUS_ERROR, which
 * has 500. The last segment counts up from 1 to 12 in declaration order, so a new entry would
 * continue at PI.400.2.13.
 */
package net.sollatro.oce.clients.validator.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

public enum ValidatorErrorCode implements ClientErrorCode {
    MISSING_DATA_SOURCE("PI.400.2.1", "Missing data source"),
    MISSING_PACKAGE_ID("PI.400.2.2", "Missing package id"),
    MISSING_JOB_ID("PI.400.2.3", "Missing job id"),
    JOB_STATUS_ERROR("PI.500.2.4", "Failed to get job status"),
    MISSING_STANDARD_ID("PI.400.2.5", "Missing standard id"),
    INVALID_DATA_SOURCE("PI.400.2.6", "Invalid data source"),
    MISSING_PROJECT_ID("PI.400.2.7", "Missing project id"),
    MISSING_STUDY_ID("PI.400.2.8", "Missing study id"),
    MISSING_UPLOAD_KEY("PI.400.2.9", "Missing upload key"),
    MISSING_UPLOAD_PATH("PI.400.2.10", "Missing upload path"),
    INVALID_CLIENT_LENGTH("PI.400.2.11", "Invalid comment length"),
    INVALID_ENCODING("PI.400.2.12", "Invalid encoding")
    ;

    private String code;
    private String message;

    ValidatorErrorCode(String code, String message) {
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
