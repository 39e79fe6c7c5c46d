/*
 * Response handler that parses a JSON body into a given class and turns error statuses into
 * exceptions, keeping the parsed body when there is one. It asks for application/json and records
 * the last status and result per instance.
 */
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

public class DefaultJsonHandler<T> implements DefaultHandler<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultJsonHandler.class);

    private Class<T> resultClass;
    private T responseObject = null;
    private int responseCode = 0;
    private String logContext = "";

    public DefaultJsonHandler(Class<T> resultClass) {
        this.resultClass = resultClass;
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

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        this.responseObject = null;

        final StatusLine statusLine = response.getStatusLine();
        this.responseCode = statusLine.getStatusCode();

        HttpEntity entity = response.getEntity();
        try {
            if (entity != null) {
                // The body is parsed before the status is checked, so an error body is read with
                // the same result class as a success body.
                this.responseObject = HttpUtils.fromJsonResponse(entity, resultClass, logContext);
            }

            if (statusLine.getStatusCode() >= 300) {
                // Example: a 404 whose body parses to an object raises HttpErrorWithResponse with
                // status 404 and that object, which the error handler maps to DATA_NOT_FOUND. A
                // 404 with no body, or one that parses to null, raises HttpResponseException
                // instead.
                if (this.responseObject != null) {
                    throw new HttpErrorWithResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase(), this.responseObject);
                } else {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
            }

            return responseObject;
        } finally {
            // Releases the entity on success and on both error paths.
            EntityUtils.consumeQuietly(entity);
        }
    }
}
