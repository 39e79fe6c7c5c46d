/*
 * Base for commands whose failures are logged and reported as a failed handle rather than passed
 * back with detail. Subclasses take over the default result and exception handling of
 * AbstractCommand: the default result is null, and every exception is logged with the command name
 * and a ClientErrorUtils summary.
 */
package net.sollatro.oce.clients.core;

import net.belvelor.core.AbstractCommand;
import net.sollatro.oce.clients.core.exception.ClientErrorUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntCommand<T, C extends AbstractEntCommand<?, ?>> extends AbstractCommand<T, C> {

    private static Logger LOG = LoggerFactory.getLogger(AbstractEntCommand.class);

    @Override
    protected T defaultResult() {
        return null;
    }

    public AbstractEntCommand(String name) {
        super(name);
    }

    @Override
    protected boolean handle(Exception ex) {
        // The exception is passed again as the last argument beyond the two placeholders, so SLF4J
        // prints its stack trace as well as the formatted summary.
        LOG.error("command='{}' failed. Exception: {}", getName(), ClientErrorUtils.toString(ex), ex);
        // Always returns false after logging, whatever the exception type.
        return false;
    }
}
