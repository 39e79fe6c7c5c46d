/*
 * Built-in client error codes. Each constant pairs a code string with a fixed human-readable
 * message, which ClientErrorUtils falls back to or reports in log summaries.
 */
package net.sollatro.oce.clients.core.exception;

public enum DefaultClientExceptionCode implements ClientErrorCode {
	UNKNOWN_EXCEPTION("PI.500.0.0", "Unknown Server Error"), 
	MODIFY_DATA_FORMAT_ERROR("PI.500.0.1", "Modify date is in unexpected format"),
	CLIENT_CREATE_ERROR("PI.500.0.2", "Failed to create client"), 
	URI_BUILDER_ERROR("PI.500.0.3", "Failed to build URI"),
	INVALID_API_KEY("PI.500.0.4", "Invalid or missing API KEY configuration parameter");

	String code;
	String message;

	DefaultClientExceptionCode(String code, String message) {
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
