/*
 * Client error codes for project calls: two PI.400 codes for a missing project id or name and one
 * PI.404 code when no project data is found, each returned unchanged through the ClientErrorCode
 * getters.
 */
package net.sollatro.oce.clients.projects.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * Error codes raised by the project client.
 */
public enum ProjectErrorCode implements ClientErrorCode {

    MISSING_PROJECT_ID("PI.400.3.1", "Missing project id"),
    MISSING_PROJECT_NAME("PI.400.3.2", "Missing project name"),
    PROJECTS_NOT_FOUND("PI.404.3.3", "Projects data not found");

    private final String code;

    private final String message;

    ProjectErrorCode(String code, String message) {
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
