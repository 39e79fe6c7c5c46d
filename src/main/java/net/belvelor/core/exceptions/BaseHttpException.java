/*
 * Runtime exception for HTTP failures whose ExceptionCode names the kind of failure; constructors
 * without a code default to HTTP_EXCEPTION.
 */
package net.belvelor.core.exceptions;

import net.belvelor.core.model.ExceptionCode;

public class BaseHttpException extends BootstrapException {

    /**
     * Fixed failure categories, each with a user-facing message independent of the exception text;
     * BootstrapDefaultErrorHandler picks among the timeout, I/O and status-based codes.
     */
    public enum Code implements ExceptionCode {

        HTTP_EXCEPTION("Unknown HTTP exception"),

        TIMEOUT_ERROR("Service timeout error"),
        RESPONSE_ERROR("Service response error"),
        IO_ERROR("Unable to connect to server. Check your connection and firewall settings."),
        DATA_NOT_FOUND("No data found"),
        MISSING_CLIENT_NAME("Client name must be provided"),
        MISSING_CONFIG("Config must be provided"),
        UNAUTHORIZED_ERROR("Unauthorized access"),
        INVALID_PROXY_ERROR("Invalid proxy config"),
        FORBIDDEN_ERROR("Forbidden access");

        private final String message;

        Code(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public BaseHttpException(String msg) {
        super(msg, Code.HTTP_EXCEPTION);
    }

    public BaseHttpException(String msg, Throwable cause) {
        super(msg, Code.HTTP_EXCEPTION, cause);
    }

    /**
     * Takes any ExceptionCode rather than Code, so callers can pass custom codes such as the one
     * HttpErrorWithResponse builds.
     */
    public BaseHttpException(final String msg, ExceptionCode code) {
        super(msg, code);
    }

    public BaseHttpException(final String msg, final ExceptionCode code, final Throwable cause) {
        super(msg, code, cause);
    }

}
