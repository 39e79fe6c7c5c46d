/*
 * Unchecked base exception that carries an ExceptionCode, so handlers can branch on the failure
 * category as well as the message.
 */
package net.belvelor.core.exceptions;

import net.belvelor.core.model.ExceptionCode;

/**
 * Generic exception for all internal operations
 */
public class BootstrapException extends RuntimeException {

    private final ExceptionCode code;

    /**
     * Constructors without a code use Generic.BOOTSTRAP_EXCEPTION, so exceptions built by them
     * never report a null code.
     */
    public BootstrapException(String msg) {
        super(msg);
        this.code = ExceptionCode.Generic.BOOTSTRAP_EXCEPTION;
    }

    public BootstrapException(String msg, Throwable cause) {
        super(msg, cause);
        this.code = ExceptionCode.Generic.BOOTSTRAP_EXCEPTION;
    }

    public BootstrapException(final String msg, final ExceptionCode code) {
        super(msg);
        this.code = code;
    }

    public BootstrapException(final String msg, final ExceptionCode code, final Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public ExceptionCode getCode() {
        return code;
    }

}
