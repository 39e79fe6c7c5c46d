/*
 * Converts each kind of HTTP failure into a ClientException carrying an error code and a message
 * that names the request's method and URI. Timeouts, plain I/O failures, status errors and status
 * errors with a response body each get their own overload. Status codes are mapped through
 * toClientErrorCode, which subclasses can override along with getClientErrorCode.
 */
package net.sollatro.oce.clients.http;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.belvelor.core.http.ErrorHandler;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.core.exception.DefaultClientExceptionCode;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Default handler for HTTP errors.
 *
 */
public class DefaultErrorHandler implements ErrorHandler<ClientException> {

    @Override
    public ClientException handle(HttpUriRequest action, SocketTimeoutException ex) {
        return new ClientException(HttpErrorCode.TIMEOUT_ERROR, String.format("Service read timeout error. %s",
            reportAction(action)), ex);
    }

    @Override
    public ClientException handle(HttpUriRequest action, ConnectTimeoutException ex) {
        // Read and connect timeouts share TIMEOUT_ERROR and differ only in the message text.
        return new ClientException(HttpErrorCode.TIMEOUT_ERROR, String.format("Service connection timeout error. %s",
            reportAction(action)), ex);
    }

    @Override
    public ClientException handle(HttpUriRequest action, HttpResponseException ex) {
        int statusCode = ex.getStatusCode();
        String msg = String.format("Service response error. [httpCode=%d action=%s]", statusCode, reportAction(action));

        // Unlike every other case, a 401 here is thrown rather than returned, with INVALID_API_KEY
        // and without the original exception as cause.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new ClientException(DefaultClientExceptionCode.INVALID_API_KEY, "Invalid API key configuration parameter.", true);
        }

        return new ClientException(toClientErrorCode(statusCode), msg, ex);
    }

    @Override
    public ClientException handle(HttpUriRequest action, IOException ex) {
        return new ClientException(HttpErrorCode.IO_ERROR, String.format("Unable to connect to server. Check your connection and firewall settings. %s",
            reportAction(action)), ex, true);
    }

    @Override
    public ClientException handle(HttpUriRequest action, HttpErrorWithResponse ex) {
        // Unlike the HttpResponseException overload, a 401 here is returned with
        // UNAUTHORIZED_ERROR, and the response body is included in the message.
        return new ClientException(getClientErrorCode(ex), String.format("Service response error. [httpCode=%d " +
            "action=%s response='%s']", ex.getStatusCode(), reportAction(action), ex.getResponse()), ex);
    }

    /**
     * Hook for subclasses to choose a code from the whole error rather than just its status; by
     * default it defers to the status mapping.
     */
    protected ClientErrorCode getClientErrorCode(HttpErrorWithResponse ex) {
        return toClientErrorCode(ex.getStatusCode());
    }

    protected ClientErrorCode toClientErrorCode(int httpCode) {
        // Example: 403 gives FORBIDDEN_ERROR, 404 gives DATA_NOT_FOUND, and any other status, such
        // as 400 or 500, gives RESPONSE_ERROR.
        switch (httpCode) {
            case HttpStatus.SC_UNAUTHORIZED:
                return HttpErrorCode.UNAUTHORIZED_ERROR;
            case HttpStatus.SC_FORBIDDEN:
                return HttpErrorCode.FORBIDDEN_ERROR;
            case HttpStatus.SC_NOT_FOUND:
                return HttpErrorCode.DATA_NOT_FOUND;
            default:
                return HttpErrorCode.RESPONSE_ERROR;
        }
    }

    private String reportAction(HttpUriRequest action) {
        return String.format("action=[method='%s', uri='%s']", action.getMethod(), action.getURI());
    }
}
