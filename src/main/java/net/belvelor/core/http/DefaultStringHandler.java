/*
 * Reads a successful HTTP response body as trimmed UTF-8 text and fails on any status of 300 or
 * more without reading the body. The last result and status code stay in fields for the getters,
 * so each call replaces what the previous one left.
 */
package net.belvelor.core.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStringHandler implements DefaultHandler<String> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultStringHandler.class);

    private String responseObject = null;
    private int responseCode = 0;
    private String logContext = "";

    @Override
    public String getResponseObject() {
        return responseObject;
    }

    @Override
    public ContentType getContentType() {
        // No content type is declared for this handler; callers get null.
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
    public String handleResponse(HttpResponse response) throws IOException {
        this.responseObject = null;

        final StatusLine statusLine = response.getStatusLine();
        this.responseCode = statusLine.getStatusCode();

        HttpEntity entity = response.getEntity();
        try {
            if (statusLine.getStatusCode() >= 300) {
                // Unlike the JSON handler, the error body is not read or passed on; the finally
                // block still drains it.
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            if (entity != null) {
                // StringUtils.trim strips surrounding whitespace, so a body of ' ok\n' yields
                // 'ok'.
                this.responseObject = StringUtils.trim(EntityUtils.toString(entity, StandardCharsets.UTF_8));
                LOG.debug("context='{}', response='{}'", logContext, responseObject);
            }

            return responseObject;
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }
}
