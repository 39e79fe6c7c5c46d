/*
 * Lists the data-package client error codes, each pairing a code string with a human-readable
 * message. A static map keyed by message text lets mapError turn the error messages in a server
 * ErrorResponse back into one of these constants. mapError returns the caller's default when no
 * message matches exactly.
 */
package net.sollatro.oce.clients.datapackages.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.model.ErrorResponse;

public enum DataPackageErrorCode implements ClientErrorCode {
  
  MISSING_STUDY_ID("PI.400.10.1", "Missing study id"),
  PACKAGES_NOT_FOUND("PI.404.10.2", "Data packages data not found"),
  MISSING_PACKAGE_INPUT("PI.400.10.3", "Missing package input data"),
  INVALID_STUDY_ID("PI.400.10.4", "Study id is not valid"),
  MISSING_STANDARD_RELEASE_ID("PI.400.10.5", "Missing standard release id"),
  INVALID_STANDARD_RELEASE_ID("PI.400.10.6", "Invalid standard release id"),
  MISSING_MEDDRA_RELEASE_ID("PI.400.10.7", "Missing meddra release id"),
  INVALID_MEDDRA_RELEASE_ID("PI.400.10.8", "Invalid meddra release id"),
  MISSING_SDTMCT_RELEASE_ID("PI.400.10.9", "Missing sdtmct release id"),
  INVALID_SDTMCT_RELEASE_ID("PI.400.10.10", "Invalid sdtmct release id"),
  INVALID_PACKAGE_ID("PI.400.10.11", "Invalid data package id"),
  DATAPACKAGE_EXITS("PI.400.10.12", "A data package with this name already exists"),
  MISSING_DATA_PACKAGE_ID("PI.400.10.13", "Missing data package id");
  
  private String code;
  private String message;
  
  /**
   * The map is keyed by message text, not by code. All thirteen messages are distinct, so no entry
   * overwrites another.
   */
  private static final Map<String, ClientErrorCode> ERROR_MAP = new HashMap<>();
  
  static {
    // Enum constants are built before static initializers run, so values() is fully populated
    // here.
    for (DataPackageErrorCode value : values()) {
      ERROR_MAP.put(value.getMessage(), value);
    }
  }
  
  private DataPackageErrorCode(String code, String message) {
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
  
  /**
   * Scans every message in every error entry and returns the first one that equals a known message
   * exactly, case included, following the iteration order of the errors map. If nothing matches,
   * defaultErrCode is returned as is, even when it is null.
   */
  public static ClientErrorCode mapError(ErrorResponse response, ClientErrorCode defaultErrCode) {
    for (Map.Entry<String, List<String>> error : response.getErrors().entrySet()) {
      for (String err : error.getValue()) {
        ClientErrorCode errCode = ERROR_MAP.get(err);
        if (errCode != null) {
          return errCode;
        }
      }
    }
    
    return defaultErrCode;
  }

}
