/*
 * Checked exception for integration failures, carrying a message and optionally the cause behind
 * it.
 */
package net.sollatro.integration;

public class IntegrationException extends Exception {
    private static final long serialVersionUID = 1L;

    public IntegrationException(String message) {
        super(message);
    }

    public IntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
