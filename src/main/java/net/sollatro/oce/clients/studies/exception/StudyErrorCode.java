/*
 * Client error codes for study calls: PI.400 codes for a missing project id or study name and a
 * PI.404 code when no study data is found, each a fixed code and message pair.
 */
package net.sollatro.oce.clients.studies.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the study client.
 */
public enum StudyErrorCode implements ClientErrorCode {

    MISSING_PROJECT_ID("PI.400.4.1", "Missing project id"),
    MISSING_STUDY_NAME("PI.400.4.2", "Missing study name"),
    STUDIES_NOT_FOUND("PI.404.4.3", "Studies data not found");

    private final String code;

    private final String message;

    StudyErrorCode(String code, String message) {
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
