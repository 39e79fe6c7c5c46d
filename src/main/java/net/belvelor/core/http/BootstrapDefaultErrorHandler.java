/*
 * Maps each failure that BaseHttpCommand catches to a BaseHttpException with a code and a message
 * naming the request's method and URI. Each method returns the exception and the command throws
 * it.
 */
package net.belvelor.core.http;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.belvelor.core.exceptions.BaseHttpException;
import net.belvelor.core.exceptions.HttpErrorWithResponse;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

public class BootstrapDefaultErrorHandler implements ErrorHandler<BaseHttpException> {

    @Override
    public BaseHttpException handle(HttpUriRequest action, SocketTimeoutException ex) {
        // Read and connect timeouts share TIMEOUT_ERROR; only the message tells them apart.
        return new BaseHttpException(String.format("Service read timeout error. %s", reportAction(action)), BaseHttpException.Code.TIMEOUT_ERROR, ex);
    }

    @Override
    public BaseHttpException handle(HttpUriRequest action, ConnectTimeoutException ex) {
        return new BaseHttpException(String.format("Service connection timeout error. %s", reportAction(action)), BaseHttpException.Code.TIMEOUT_ERROR, ex);
    }

    @Override
    public BaseHttpException handle(HttpUriRequest action, HttpResponseException ex) {
        // Status-only errors, such as those from DefaultInputStreamHandler or a JSON error without
        // a body, get a code from the status alone.
        return new BaseHttpException(String.format("Service response error. [httpCode=%d action=%s]", ex.getStatusCode(), reportAction(action)),
                                     toClientErrorCode(ex.getStatusCode()), ex);

    }

    @Override
    public BaseHttpException handle(HttpUriRequest action, IOException ex) {
        return new BaseHttpException(String.format("Unable to connect to server. Check your connection and firewall settings. %s", reportAction(action)),
                                     BaseHttpException.Code.IO_ERROR, ex);
    }

    @Override
    public BaseHttpException handle(HttpUriRequest action, HttpErrorWithResponse ex) {
        // The error body is added to the message via String.valueOf, and the code comes from
        // getClientErrorCode.
        return new BaseHttpException(String.format("Service response error. [httpCode=%d action=%s response='%s']", ex.getStatusCode(),
                                                   reportAction(action), String.valueOf(ex.getResponse())),
                                     getClientErrorCode(ex), ex);
    }

    /**
     * Hook that subclasses can override to derive the code from the error body; by default only
     * the status is used.
     */
    protected BaseHttpException.Code getClientErrorCode(HttpErrorWithResponse ex) {
        return toClientErrorCode(ex.getStatusCode());
    }

    /**
     * 401, 403 and 404 get their own codes, and every other status, including 5xx, maps to
     * RESPONSE_ERROR. For example, 404 gives DATA_NOT_FOUND and 500 gives RESPONSE_ERROR.
     */
    protected BaseHttpException.Code toClientErrorCode(int httpCode) {
        switch (httpCode) {
            case HttpStatus.SC_UNAUTHORIZED: {
                return BaseHttpException.Code.UNAUTHORIZED_ERROR;
            }
            case HttpStatus.SC_FORBIDDEN: {
                return BaseHttpException.Code.FORBIDDEN_ERROR;
            }
            case HttpStatus.SC_NOT_FOUND: {
                return BaseHttpException.Code.DATA_NOT_FOUND;
            }
            default: {
                return BaseHttpException.Code.RESPONSE_ERROR;
            }
        }
    }

    private String reportAction(HttpUriRequest action) {
        return String.format("action=[method='%s', uri='%s']", action.getMethod(), action.getURI());
    }

}
