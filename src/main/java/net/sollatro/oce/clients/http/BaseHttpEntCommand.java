package net.sollatro.oce.clients.http;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultHandler;
import net.belvelor.core.http.ErrorHandler;
import net.sollatro.oce.clients.core.exception.ClientException;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base http command with a default error handler
 *
 */
public abstract class BaseHttpEntCommand<T, C extends BaseHttpEntCommand<?, ?>> extends BaseHttpCommand<T, ClientException, C> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseHttpEntCommand.class);

    /**
     * Constructor
     *
     * @param name            name of the command. For logging and monitoring purposes
     * @param client          HttpClient object
     * @param responseHandler response handler
     */
    public BaseHttpEntCommand(String name, HttpClient client, DefaultHandler<T> responseHandler) {
        // Without an explicit handler, request errors go through DefaultErrorHandler and surface
        // as ClientException.
        this(name, client, responseHandler, new DefaultErrorHandler());
    }

    /**
     * Constructor
     *
     * @param name            name of the command. For logging and monitoring purposes
     * @param client          HttpClient object
     * @param responseHandler response handler
     * @param errorhandler    error handler for the request
     */
    public BaseHttpEntCommand(String name, HttpClient client, DefaultHandler<T> responseHandler,
        ErrorHandler<ClientException> errorhandler) {
        // C is the concrete subclass type, which lets fluent setters return it through getThis.
        super(name, client, responseHandler, errorhandler);
    }

}
