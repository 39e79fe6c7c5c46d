/*
 * Error codes that each carry a message. Generic supplies fixed codes, such as the
 * BOOTSTRAP_EXCEPTION thrown when an engine expiration date cannot be parsed.
 */
package net.belvelor.core.model;

public interface ExceptionCode {

    String getMessage();

    enum Generic implements ExceptionCode {
        BOOTSTRAP_EXCEPTION ("Bootstrap exception"),
        MISSING ("Missing required info"),
        INVALID( "Provided information is invalid"),
        IQ_EXCEPTION("IQ Failed");

        private final String message;

        Generic(String message) {
            this.message = message;
        }
        @Override
        public String getMessage() {
            return message;
        }
    }
}
