/*
 * Lists the errors a define client raises, each pairing a code string with a default message
 * returned through the ClientErrorCode getters.
 */
package net.sollatro.oce.clients.define.exception;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;

/**
 * A enumeration specifies all possible error code
 * that raised and propagated by a define client.
 * <p/>
 */
public enum DefineErrorCode implements ClientErrorCode {

    MISSING_PACKAGE_ID("PI.400.11.1", "Missing package id"),
    /**
     * FileImportRequest uses this code both when the file check fails and when opening the file
     * throws.
     */
    FILE_DOES_NOT_EXISTS("PI.400.11.2", "File does not exist or is not provided"),
    MISSING_UUID("PI.400.11.3", "UUID must be provided"),
    /**
     * The only entry whose code carries 404; all the others carry 400.
     */
    NODATA_ISSUES("PI.404.11.4", "No define validation issues found"),
    NOTFOUND_DEFINES("PI.400.11.5", "No defines exist for Data Package"),
    BY_DATASET_NOT_ENABLED("PI.400.11.6", "By dataset export is not enabled");

    DefineErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    private String code;

    private String message;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
