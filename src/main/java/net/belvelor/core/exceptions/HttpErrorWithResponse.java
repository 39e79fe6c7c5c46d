/*
 * HTTP error that keeps the status code, the parsed response body and its content type, so callers
 * can inspect what the server sent back.
 */
package net.belvelor.core.exceptions;

import java.util.Objects;

import net.belvelor.core.model.ExceptionCode;

import org.apache.http.entity.ContentType;

public class HttpErrorWithResponse extends BaseHttpException {

    private final Object response;
    private final ContentType contentType;
    private final int statusCode;

    public HttpErrorWithResponse(int statusCode, String msg, final Object response) {
        // Callers that omit the content type get application/json.
        this(statusCode, msg, response, ContentType.APPLICATION_JSON);
    }

    public HttpErrorWithResponse(int statusCode, String msg, final Object response, ContentType contentType) {
        // Each instance gets its own code whose message embeds the response; Objects.toString
        // renders a null response as "null".
        super(msg, new ExceptionCode() {
            @Override
            public String getMessage() {
                return String.format("HTTP exception with response %s", Objects.toString(response));
            }
        });
        this.statusCode = statusCode;
        this.response = response;
        this.contentType = contentType;
    }

    public Object getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ContentType getContentType() {
        return contentType;
    }

}
