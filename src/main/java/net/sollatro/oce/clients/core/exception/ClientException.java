/*
 * Unchecked exception that carries a ClientErrorCode together with a message. Every constructor
 * routes the message through ClientErrorUtils.getDetailedMessage, so getMessage returns the given
 * text plus a documentation hint rather than the raw text.
 */
package net.sollatro.oce.clients.core.exception;

public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ClientErrorCode errorCode;

    public ClientException(ClientErrorCode errorCode) {
        // Only this constructor replaces a null code with UNKNOWN_EXCEPTION. The other
        // constructors store the code as given.
        this(errorCode == null ? DefaultClientExceptionCode.UNKNOWN_EXCEPTION : errorCode, null);
    }

    public ClientException(ClientErrorCode errorCode, String message) {
        this(errorCode, message, (Throwable) null);
    }

    public ClientException(ClientErrorCode errorCode, String message, boolean isSetup) {
        // The isSetup flag picks the setup hint instead of the reference hint. No cause is
        // attached.
        this(errorCode, message, null, isSetup);
    }

    public ClientException(ClientErrorCode errorCode, String message, Throwable ex) {
        super(ClientErrorUtils.getDetailedMessage(message, false), ex);
        this.errorCode = errorCode;
    }

    public ClientException(ClientErrorCode errorCode, String message, Throwable ex, boolean isSetup) {
        super(ClientErrorUtils.getDetailedMessage(message, isSetup), ex);
        this.errorCode = errorCode;
    }

    public ClientErrorCode getErrorCode() {
        return errorCode;
    }
}
