/*
 * Base for commands that perform one HTTP call. A subclass builds the request, and execute sends
 * it through the HttpClient with the configured response handler. The ErrorHandler turns each
 * transport or status failure into the command's exception type E, which is then thrown.
 * UriBuilderWrapper assembles request URIs from an endpoint, path segments and query parameters.
 */
package net.belvelor.core.http;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import net.belvelor.core.AbstractCommand;
import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.exceptions.HttpErrorWithResponse;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHttpCommand<T, E extends RuntimeException, C extends BaseHttpCommand> extends AbstractCommand<T, C> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseHttpCommand.class);

    protected final HttpClient client;
    private final DefaultHandler<T> responseHandler;
    private final ErrorHandler<E> errorHandler;

    public BaseHttpCommand(String name, HttpClient client, DefaultHandler<T> responseHandler, ErrorHandler<E> errorHandler) {
        super(name);
        this.client = client;
        this.responseHandler = responseHandler;
        this.errorHandler = errorHandler;
        // The handler receives the command name as its log context at construction; a handler
        // shared by several commands keeps the name of the last one built.
        this.responseHandler.setContext(name);
    }

    abstract protected HttpUriRequest createHttpRequest();

    @Override
    protected T execute() {
        return executeHttpRequest(createHttpRequest(), responseHandler);
    }

    protected T executeHttpRequest(HttpUriRequest action, ResponseHandler<T> responseHandler) {

        try {
            // The Accept header comes from the constructor's handler, not from the responseHandler
            // argument. A null content type, as DefaultInputStreamHandler reports, adds no header.
            if (this.responseHandler.getContentType() != null) {
                action.addHeader(HttpHeaders.ACCEPT, this.responseHandler.getContentType().getMimeType());
            }

            LOG.info("command='{}',uri='{}'", getName(), action.getURI());
            if (LOG.isDebugEnabled()) {
                if (action instanceof HttpEntityEnclosingRequestBase) {
                    final HttpEntityEnclosingRequestBase entityAction = (HttpEntityEnclosingRequestBase) action;
                    try {
                        // a streamed body can be read only once: it is left for the request
                        LOG.debug("request entity '{}'", entityAction.getEntity().isRepeatable()
                                ? EntityUtils.toString(entityAction.getEntity()) : "not repeatable");
                    } catch (Exception ex) {
                        // Reading the body can fail, for example when the request has no entity,
                        // and a logging failure must not stop the request.
                        LOG.debug("request entity 'does not support context");
                    }
                }
            }

            return client.execute(action, responseHandler);
        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException, ConnectTimeoutException and HttpResponseException are all
            // IOException subclasses, so their branches must stay ahead of the IOException branch
            // or they would be reported as plain I/O errors.
            throw errorHandler.handle(action, ex);

        } catch (HttpErrorWithResponse ex) {
            // HttpErrorWithResponse is unchecked and needs its own branch; other runtime
            // exceptions pass through unmapped.
            throw errorHandler.handle(action, ex);

        } catch (ConnectTimeoutException ex) {
            throw errorHandler.handle(action, ex);

        } catch (HttpResponseException ex) {
            throw errorHandler.handle(action, ex);

        } catch (IOException ex) {
            throw errorHandler.handle(action, ex);
        }
    }

    /**
     * Collects path segments in its own buffer and writes them into the URIBuilder only in build,
     * appending them to whatever path the endpoint already has.
     */
    public static class UriBuilderWrapper {

        private final URIBuilder builder;
        private final StringBuilder pathBuilder;

        private UriBuilderWrapper(URIBuilder builder) {
            this.builder = builder;
            this.pathBuilder = new StringBuilder(Strings.nullToEmpty(this.builder.getPath()));
        }

        public static UriBuilderWrapper fromUri(String endpoint) {
            try {
                return new UriBuilderWrapper(new URIBuilder(endpoint));
            } catch (URISyntaxException e) {
                throw new BootstrapException(String.format("Failed to build URL for endpoint='%s'", endpoint), e);
            }
        }

        public static UriBuilderWrapper fromUri(URI endpoint) {
            return new UriBuilderWrapper(new URIBuilder(endpoint));
        }

        public UriBuilderWrapper addPath(final String path) {
            this.pathBuilder.append("/").append(path);
            return this;
        }

        public UriBuilderWrapper addPath(final long path) {
            this.pathBuilder.append("/").append(path);
            return this;
        }

        /**
         * Parameters are appended, so repeating a name adds a second value; a null value is sent
         * as the text "null".
         */
        public UriBuilderWrapper queryParam(final String name, Object val) {
            this.builder.addParameter(name, String.valueOf(val));
            return this;
        }

        /**
         * The path is reset from the buffer on each call, so build can be called again after more
         * segments are added.
         */
        public URI build() {
            try {
                this.builder.setPath(pathBuilder.toString());
                return this.builder.build();
            } catch (URISyntaxException e) {
                throw new BootstrapException(String.format("Failed to build URL for endpoint='%s'", pathBuilder.toString()), e);
            }
        }
    }
}
