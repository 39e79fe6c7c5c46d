/*
 * CLI error codes for system failures, each carrying a numeric code, a message and a reference of
 * the form CLI.3.n, exposed through CLIExceptionCode.
 */
package net.sollatro.oce.exceptions;

public enum SystemExceptions implements CLIExceptionCode {
    FAILED_REQUEST_TYPE(225, "Request type cannot be determined", "CLI.3.1"),
    FAILED_COPY_SOURCE(224, "Failed to copy data source", "CLI.3.2"),
    EXISTS_DEFINE_FILE(223, "Define file does not exist","CLI.3.3"),
    FAILED_COPY_DEFINE_XML(222, "Failed to copy define.xml","CLI.3.4"),
    FAILED_ARG_PARSE(221, "Failed parsing input argument list","CLI.3.5"),
    EXISTS_FILE(220, "File or folder does not exist","CLI.3.6"),
    FAILED_CLIENT_CALL(219, "Client call failed","CLI.3.7"),
    FAILED_OUTPUT_DIR(218, "Failed creating output directory","CLI.3.8"),
    EXISTS_CT_TERMINOLOGY(217, "Controlled Terminology does not exist","CLI.3.9"),
    /**
     * Numeric codes run down from 225 to 217, then jump to 202 and keep falling to 190. Refs run
     * from CLI.3.1 to CLI.3.15, skip two values and resume at CLI.3.18, so neither sequence is a
     * position index.
     */
    FAILED_OUTPUT_FILE(202, "Failed creating output file","CLI.3.10"),
    FAILED_CLIENT_TASK(201, "Failed processing client task","CLI.3.11"),
    /**
     * FAILED_CORE, code 200, is what ServiceExceptionCode's builder falls back to when no code is
     * supplied.
     */
    FAILED_CORE(200, "Failed core process","CLI.3.12"),
    OPENED_FILE(199, "File is open and cannot be written to. Please close the file and restart the process","CLI.3.13"),
    NETWORK_ERROR(198, "A required Aspera port is not accessible","CLI.3.14"),
    NOTFOUND_GROUP(197, "Enterprise user group is not found","CLI.3.15"),
    FAILED_JSON(194, "Failed json serialization","CLI.3.18"),
    PERMISSION_DENIED(193, "Permission denied","CLI.3.19"),
    DOWNLOAD_FAILED(192, "Download failed","CLI.3.20"),
    INVALID_PATH(191, "The path does not exist or is invalid","CLI.3.21"),
    INVALID_DEFINE_STANDARD(190, "Define Standard can only be 2.0 or 2.1","CLI.3.22");

    /**
     * Fixed at declaration; each getter returns these values unchanged.
     */
    private final int code;
    private final String message;
    private final String ref;

    SystemExceptions(int code, String message, String ref) {
        this.code = code;
        this.message = message;
        this.ref = ref;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getRef() {
        return this.ref;
    }
}
