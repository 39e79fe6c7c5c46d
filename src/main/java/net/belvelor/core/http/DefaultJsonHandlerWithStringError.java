/*
 * Turns an HTTP response into an object of the result class. A status below 300 parses the body as
 * JSON. A status of 300 or more throws, carrying the body text when there is one. The parsed
 * object and the status code of the last call stay in fields for the getters, so calls sharing one
 * instance overwrite each other's results.
 */
package net.belvelor.core.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.belvelor.core.exceptions.HttpErrorWithResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a JSON result; an error body is passed on as text, with {@link ContentType#APPLICATION_JSON} itself as its
 * content type when it is JSON.
 */
public class DefaultJsonHandlerWithStringError<T> implements DefaultHandler<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultJsonHandlerWithStringError.class);

    /**
     * Class handed to the JSON mapper; a successful body is parsed into it.
     */
    private Class<T> resultClass;

    private T responseObject = null;
    private String logContext = "";
    private int responseCode = 0;

    public DefaultJsonHandlerWithStringError(Class<T> resultClass) {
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
        // Cleared first, so a thrown error or a missing entity doesn't leave the previous
        // response's object visible.
        this.responseObject = null;

        final StatusLine statusLine = response.getStatusLine();
        // Recorded before any throw, so getResponseCode reports the status even after an error.
        this.responseCode = statusLine.getStatusCode();

        HttpEntity entity = response.getEntity();
        try {
            if (statusLine.getStatusCode() >= 300) {
                if (entity != null) {
                    // getOrDefault gives the declared type, or the library default when none is
                    // set. A JSON mime type matched in any case, e.g. 'Application/JSON;
                    // charset=ISO-8859-1', is replaced by the APPLICATION_JSON constant itself.
                    ContentType contentType = ContentType.getOrDefault(entity);
                    if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType.getMimeType())) {
                        contentType = ContentType.APPLICATION_JSON;
                    }
                    // Decoded as UTF-8, whatever charset the header names.
                    String error = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                    LOG.debug("context='{}', status={}, error='{}'", logContext, responseCode, error);
                    throw new HttpErrorWithResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase(), error, contentType);
                } else {
                    // Without a body, only the status code and reason phrase are reported.
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
            }

            if (entity != null) {
                // A blank or unparsable body yields null here rather than an exception, via
                // HttpUtils.fromJsonResponse.
                this.responseObject = HttpUtils.fromJsonResponse(entity, resultClass, logContext);
            }

            return responseObject;
        } finally {
            // Runs on success and on each throw, so the entity stream is always drained and the
            // connection can be reused; errors while draining are ignored.
            EntityUtils.consumeQuietly(entity);
        }
    }
}
