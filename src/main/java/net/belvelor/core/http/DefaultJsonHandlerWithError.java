package net.belvelor.core.http;

import java.io.IOException;

import net.belvelor.core.exceptions.HttpErrorWithResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultJsonHandlerWithError<T, E> implements DefaultHandler<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultJsonHandlerWithError.class);

    private Class<T> resultClass;
    private Class<E> errorClass;

    private T responseObject = null;
    private E errorObject = null;
    private String logContext = "";
    private int responseCode = 0;

    public DefaultJsonHandlerWithError(Class<T> resultClass, Class<E> errorClass) {
        this.resultClass = resultClass;
        this.errorClass = errorClass;
    }

    @Override
    public T getResponseObject() {
        return responseObject;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.APPLICATION_JSON;
    }

    @Override
    public void setContext(String logContext) {
        this.logContext = logContext;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    public E getErrorObject() {
        return errorObject;
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        // Both reset so getters never show values from an earlier response.
        this.responseObject = null;
        this.errorObject = null;

        final StatusLine statusLine = response.getStatusLine();
        this.responseCode = statusLine.getStatusCode();

        HttpEntity entity = response.getEntity();
        try {
            // Status is checked before parsing, so an error body is read as errorClass and never
            // as resultClass.
            if (statusLine.getStatusCode() >= 300) {
                if (entity != null) {
                    // Stays readable through getErrorObject after the exception propagates.
                    this.errorObject = HttpUtils.fromJsonResponse(entity, errorClass, logContext);
                    throw new HttpErrorWithResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase(), this.errorObject);
                } else {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
            }

            // A success without an entity returns null.
            if (entity != null) {
                this.responseObject = HttpUtils.fromJsonResponse(entity, resultClass, logContext);
            }

            return responseObject;
        } finally {
            // Drains the entity on every path, including the throws above, freeing the connection.
            EntityUtils.consumeQuietly(entity);
        }
    }
}
