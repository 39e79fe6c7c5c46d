/*
 * CLI error codes for missing or invalid input, each with a numeric code, a message and a
 * reference of the form CLI.4.n, exposed through CLIExceptionCode.
 */
package net.sollatro.oce.exceptions;

public enum ValidationExceptions implements CLIExceptionCode {
    INVALID_DATA_SOURCE(215, "Data source is invalid", "CLI.4.1"),
    MISSING_ARG_PARSE_RESULTS(214, "Argument parsing results must be provided", "CLI.4.2"),
    REQUIRED_STANDARD(213, "Standard type is required", "CLI.4.3"),
    REQUIRED_DATASOURCE(212, "Data source is required", "CLI.4.4"),
    /**
     * Codes 211 and, next, 210 are also used by DataExceptions, so only the ref, such as CLI.4.5
     * versus CLI.2.11, tells these constants apart.
     */
    REQUIRED_STANDARD_VERSION(211, "Standard version is required", "CLI.4.5"),
    REQUIRED_REPORT_FILE(210, "Report file is required", "CLI.4.6"),
    REQUIRED_CONFIG(209,"Config is required", "CLI.4.7"),
    REQUIRED_OUTPUT(208, "Output is required", "CLI.4.8"),
    REQUIRED_OUTPUT_FORMAT(207, "Output format type is required", "CLI.4.9"),
    /**
     * Numeric codes restart here at 154 and skip 157 and 158. After REQUIRED_WEB_HOST the refs
     * skip CLI.4.13 and CLI.4.14.
     */
    MISSING_DATA_SOURCE(154, "Data source is missing", "CLI.4.10"),
    INVALID_COMMAND_LINE_OPTION(155, "Command line option is invalid or unknown", "CLI.4.11"),
    REQUIRED_WEB_HOST(156, "Web host is required for Enterprise mode", "CLI.4.12"),
    REQUIRED_GENERAL(159,"Missing required input", "CLI.4.15"),
    REQUIRED_TERMINOLOGY_VERSION(160, "Missing CDISC CT Version", "CLI.4.16"),
    INVALID_REPORT_FILE(161, "Report file is invalid", "CLI.4.17"),
    INVALID_ENGINE_VERSION(162, "Invalid engine version parameter", "CLI.4.18"),
    INVALID_FILTER(163, "Invalid filter parameter", "CLI.4.19"),
    /**
     * The message tells the user both places an API key can be supplied: as the api.key argument
     * or in a config file.
     */
    REQUIRED_API_KEY(164, "This request does not include an API key. Please provide an API key as an api.key argument or in a pinnacle21.conf file", "CLI.4.20"),
    INVALID_ASCP_PATH(165, "Invalid ascp.path parameter", "CLI.4.21"),
    INVALID_METADATA_VARIABLE(166, "Invalid metadata variable.", "CLI.4.22");

    private final int code;
    private final String message;
    private final String ref;

    ValidationExceptions(int code, String message, String ref) {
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
