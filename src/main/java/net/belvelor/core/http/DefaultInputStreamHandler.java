/*
 * Response handler that reads the whole body into memory and returns it as an InputStream, so the
 * stream stays readable after the entity is consumed. Any status of 300 or more is rejected before
 * the body is read.
 */
package net.belvelor.core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultInputStreamHandler implements DefaultHandler<InputStream> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultInputStreamHandler.class);

    private InputStream responseObject = null;
    private int responseCode = 0;
    private String logContext = "";

    @Override
    public InputStream getResponseObject() {
        return responseObject;
    }

    @Override
    public ContentType getContentType() {
        // Reports no preferred media type, so BaseHttpCommand adds no Accept header.
        return null;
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
    public InputStream handleResponse(HttpResponse response) throws IOException {
        // The previous result is cleared and the status is recorded before any check, so
        // getResponseCode also reflects a failed call.
        this.responseObject = null;

        final StatusLine statusLine = response.getStatusLine();
        this.responseCode = statusLine.getStatusCode();

        HttpEntity entity = response.getEntity();

        try {
            // The thrown exception carries no body, so the error handler maps it from the status
            // alone.
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            if (entity == null) {
                return null;
            }

            final byte[] content = EntityUtils.toByteArray(entity);
            if (content == null) {
                return null;
            }
            this.responseObject = new ByteArrayInputStream(content);
            return responseObject;
        } finally {
            // Runs on every path, including the thrown error, so the entity is released even when
            // unread.
            EntityUtils.consumeQuietly(entity);
        }
    }
}
