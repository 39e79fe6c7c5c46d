/*
 * CLI error codes for data problems, each with a numeric code, a message and a reference of the
 * form CLI.2.n, exposed through CLIExceptionCode.
 */
package net.sollatro.oce.exceptions;

public enum DataExceptions implements CLIExceptionCode  {
    /**
     * Numeric codes descend from 234 while refs ascend from CLI.2.2, so UNKNOWN_FORMAT is 233 with
     * CLI.2.3. The two sequences do not track each other.
     */
    UNKNOWN_STANDARD(234, "Standard is unknown", "CLI.2.2"),
    UNKNOWN_FORMAT(233, "Format type is unknown", "CLI.2.3"),
    NOTFOUND_TERMINOLOGY(232, "Terminology value is invalid or not defined", "CLI.2.4"),
    NOTFOUND_DICTIONARY(231, "Dictionary value is invalid or not defined", "CLI.2.5"),
    UNKNOWN_ENTERPRISE_TYPE(230, "Enterprise data type is unknown", "CLI.2.6"),
    UNDEFINED_RELEASE_VERSION(229, "Release version is undefined", "CLI.2.7"),
    PARSE_DATA_SOURCE(228, "Parsing failed. Cannot read data source", "CLI.2.8"),
    UNKNOWN_VALUE(227, "Provided Value is unknown", "CLI.2.9"),
    /**
     * These two break the numeric run with 210 and 211. ValidationExceptions also uses both
     * values, so the ref is what tells the constants apart.
     */
    UNKNOWN_REQUEST_TYPE(210, "Request type value is unknown", "CLI.2.10"),
    INVALID_COMMENT_LENGTH(211, "Invalid comment length", "CLI.2.11"),
    /**
     * Numbers resume here above the earlier range at 235 and climb with the refs up to 239 and
     * CLI.2.16.
     */
    NOTFOUND_DEFINES(235, "There is no define.xml in Define Designer associated with the provided data package", "CLI.2.12"),
    MISSING_INPUT(236,"Required inputs are missing", "CLI.2.13"),
    NOTFOUND_DATAPACKAGE(237,"The datapackage does not exist", "CLI.2.14"),
    NOLICENSE_DICTIONARY(238, "There is no license configured for this dictionary","CLI.2.15"),
    DATAPACKAGE_NOT_VALIDATED(239, "The datapackage is not validated","CLI.2.16");

    private final int code;
    private final String message;
    private final String ref;

    DataExceptions(int code, String message, String ref) {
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
