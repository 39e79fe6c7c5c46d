package net.belvelor.core.http;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.belvelor.core.exceptions.HttpErrorWithResponse;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Turns the failures of an HTTP request into the exception the command throws.
 *
 * @param <E> Type of the exception thrown.
 */
public interface ErrorHandler<E extends RuntimeException> {

    /**
     * Each overload returns the exception rather than throwing it, and BaseHttpCommand throws what
     * it returns. The overload is chosen by the static type of the caught exception.
     */
    E handle(HttpUriRequest action, SocketTimeoutException ex);

    E handle(HttpUriRequest action, ConnectTimeoutException ex);

    E handle(HttpUriRequest action, HttpResponseException ex);

    E handle(HttpUriRequest action, IOException ex);

    E handle(HttpUriRequest action, HttpErrorWithResponse ex);
}
