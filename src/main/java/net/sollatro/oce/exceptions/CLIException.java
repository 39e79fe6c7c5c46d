/*
 * Unchecked exception that pairs a message and cause with a CLIExceptionCode; every constructor
 * funnels into the four-argument one, which replaces a null code with GENERAL_EXCEPTION, so
 * getCode never returns null.
 */
package net.sollatro.oce.exceptions;

public class CLIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final CLIExceptionCode code;

    public CLIException(CLIExceptionCode code) {
        this(code, null, null);
    }

    public CLIException(CLIExceptionCode code, String message) {
        this(code, message, null);
    }

    /**
     * The message is taken from the cause, or is null when the cause is null.
     */
    public CLIException(CLIExceptionCode code, Throwable cause) {
        this(code, cause == null ? null : cause.getMessage(), cause);
    }

    public CLIException(CLIExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code == null ? CLIExceptionCode.GENERAL_EXCEPTION : code;
    }

    public CLIException(String message) {
        this(CLIExceptionCode.GENERAL_EXCEPTION, message, null);
    }

    public CLIException(String message, Throwable cause) {
        this(CLIExceptionCode.GENERAL_EXCEPTION, message, cause);
    }

    public CLIExceptionCode getCode() {
        return code;
    }
}
