/*
 * Wraps a CLIExceptionCode with a message assembled from the caller's text and a service error
 * list. The numeric code and ref come from the wrapped code, while getMessage returns the
 * assembled text. Instances come only from the Builder, whose build fills in defaults before
 * composing the message.
 */
package net.sollatro.oce.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import net.sollatro.oce.clients.model.ErrorListResponse;

public class ServiceExceptionCode implements CLIExceptionCode {

    private final CLIExceptionCode code;
    private final ErrorListResponse response;
    private final String message;

    private ServiceExceptionCode(CLIExceptionCode code, ErrorListResponse response, String message) {
        this.code = code;
        this.response = response;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code.getCode();
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getRef() {
        return code.getRef();
    }

    public static class Builder {

        /**
         * Fallback used when no response is given; it returns a fresh empty list on each call, so
         * the error block is skipped.
         */
        private static final ErrorListResponse EMPTY = new ErrorListResponse() {
            @Override
            public List<String> getErrors() {
                return new ArrayList<>();
            }
        };

        private static final String SEPARATOR = "----------------------------";

        private CLIExceptionCode code;
        private ErrorListResponse response;
        private String message;

        public Builder withCode(CLIExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder withResponse(ErrorListResponse response) {
            this.response = response;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A missing code defaults to SystemExceptions.FAILED_CORE. The message is the caller's
         * text, if non-empty, followed by the error block. For example, message "Upload failed"
         * with errors a and b gives the lines "Upload failed", "Found 2 errors", the separator, a,
         * b, and the separator plus a newline. A single error reads "Found 1 error".
         */
        public CLIExceptionCode build() {
            if (code == null) {
                this.code = SystemExceptions.FAILED_CORE;
            }
            if (response == null) {
                this.response = EMPTY;
            }

            List<String> messages = new ArrayList<>();

            if (!Strings.isNullOrEmpty(message)) {
                messages.add(message);
            }

            if (!response.getErrors().isEmpty()) {
                messages.add("Found " + response.getErrors().size() + (response.getErrors().size() > 1 ? " errors" : " error"));
                messages.add(SEPARATOR);
                messages.addAll(response.getErrors());
                messages.add(SEPARATOR + "\n");
            }

            // Null entries from the error list are dropped before the lines are joined with the
            // platform line separator.
            return new ServiceExceptionCode(
                    this.code,
                    this.response,
                    messages.stream().filter(Objects::nonNull).collect(Collectors.joining(System.lineSeparator()))
            );
        }

    }

    public static Builder builder() {
        return new Builder();
    }

}
