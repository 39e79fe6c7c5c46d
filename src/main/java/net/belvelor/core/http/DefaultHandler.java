/*
 * Response handler that also keeps the last status and result, reports the media type
 * BaseHttpCommand sends as Accept, and accepts a log context.
 */
package net.belvelor.core.http;

import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;

public interface DefaultHandler<T> extends ResponseHandler<T> {

    int getResponseCode();

    T getResponseObject();

    ContentType getContentType();

    void setContext(String logContext);
}
