/*
 * Builds state events that always carry ProcessState.EXCEPTION. When no target is given, the error
 * is wrapped in an ExceptionResponse, and the label combines the supplied label with the exception
 * text.
 */
package net.sollatro.oce.events;

import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.response.ExceptionResponse;
import net.sollatro.oce.utils.CliErrorUtils;
import net.sollatro.oce.utils.ClientErrorMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionEvent extends StateEvent<ExceptionResponse, ProcessState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionEvent.class);

    private ExceptionEvent(ExceptionResponse target, Throwable error, String label, long total,
                           long current) {
        super(target, ProcessState.EXCEPTION, error, label, total, current);
        // The error is a trailing argument with no placeholder, so SLF4J logs its stack trace at
        // debug level.
        LOGGER.debug("Building exception event for target {}", target, error);
    }

    public static class Builder
            extends StateEvent.Builder<ExceptionResponse, ProcessState, ExceptionEvent, Builder> {

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public ExceptionEvent build() {
            // The target must exist before getLabel runs, because getLabel reads from it.
            if (target == null) {
                target = new ExceptionResponse(error);
            }
            return new ExceptionEvent(target, error, getLabel(), total, current);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Prefers the target's exception text over a report of the raw error, and a null label
         * counts as empty. No separator is added: label "Upload failed. " with exception "IO"
         * gives "Upload failed. Exception: IO".
         */
        private String getLabel() {
            String errStr = StringUtils.defaultString(label);
            if (StringUtils.isNotBlank(target.getException())) {
                errStr += "Exception: " + target.getException();
            } else if (error != null) {
                errStr += "Exception: " + CliErrorUtils.report(error, ClientErrorMapper.DEFAULT);
            }
            return errStr;
        }
    }

}
