/*
 * Helpers for turning arbitrary throwables into client error information. They find the
 * ClientException in a cause chain, read its ClientErrorCode or fall back to UNKNOWN_EXCEPTION,
 * and format a one-line summary for logs. They also pull an ErrorResponse body out of an HTTP
 * error, and append a documentation hint to messages. ClientException's constructors call
 * getDetailedMessage, so every ClientException message carries one of the two hints.
 */
package net.sollatro.oce.clients.core.exception;

import java.util.List;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.sollatro.oce.clients.model.ErrorResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ClientErrorUtils {
    private static final ErrorResponse EMPTY_ERROR_RESPONSE = new ErrorResponse();

    public static final String referenceURL = "Review the error documentation https://docs.example/articles/api-cli-usage";
    public static final String createSetupURL = "Review the setup documentation https://docs.example/articles/api-cli-usage";

    private ClientErrorUtils() {
    }

    public static ClientException getClientException(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        if (throwable instanceof ClientException) {
            return (ClientException) throwable;
        }

        // The list starts with the throwable itself and follows getCause, so the ClientException
        // nearest the top of the chain wins.
        List<Throwable> throwables = ExceptionUtils.getThrowableList(throwable);
        for (Throwable cause : throwables) {
            if (cause instanceof ClientException) {
                return (ClientException) cause;
            }
        }

        return null;
    }

    public static ClientErrorCode getClientErrorCode(Throwable throwable) {
        if (throwable.getMessage() == null) {
            return DefaultClientExceptionCode.UNKNOWN_EXCEPTION;
        }

        ClientException clientException = getClientException(throwable);

        if (clientException != null) {
            return clientException.getErrorCode();
        }

        return DefaultClientExceptionCode.UNKNOWN_EXCEPTION;
    }

    public static <T extends ClientErrorCode> T getClientErrorCode(Throwable throwable, Class<T> errClass) {
        ClientErrorCode errCode = getClientErrorCode(throwable);

        // The result is null when the found code is of another type, for example UNKNOWN_EXCEPTION
        // when a narrower enum class is asked for.
        if (errClass.isInstance(errCode)) {
            return errClass.cast(errCode);
        }

        return null;
    }

    public static String toString(Throwable throwable) {
        String message = "unknown error";
        ClientErrorCode errCode = DefaultClientExceptionCode.UNKNOWN_EXCEPTION;

        // A null throwable still gives a full summary, using UNKNOWN_EXCEPTION and the text
        // "unknown error".
        if (throwable != null) {
            errCode = getClientErrorCode(throwable);
            message = throwable.getMessage();
        }

        return String.format("code=%s: [errorCode='%s', errorMessage='%s', error='%s']", errCode, errCode.getCode(),
                errCode.getMessage(), message);
    }

    public static ErrorResponse toErrorResponse(HttpErrorWithResponse ex) {
        // Returns one shared empty ErrorResponse instead of null when there is no usable body, so
        // callers can read fields without a null check.
        if (ex == null || ex.getResponse() == null || !(ex.getResponse() instanceof ErrorResponse)) {
            return EMPTY_ERROR_RESPONSE;
        }
        return (ErrorResponse) ex.getResponse();
    }

    public static String getDetailedMessage(String message, boolean isSetup) {
        // The message gets a single space and then either the setup hint or the reference hint
        // appended.
        if (isSetup) {
            return message + " " + createSetupURL;
        }

        return message + " " + referenceURL;
    }
}
