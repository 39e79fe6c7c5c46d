/*
 * Wraps the Throwable from a failed S3 access as an Event; the exception is fixed at construction.
 */
package net.belvelor.aws.api.s3;

import net.belvelor.core.events.Event;

/**
 * Holds an exception when accessing S3
 */
public class ErrorEvent implements Event {

	private final Throwable exception;

	public ErrorEvent(final Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return this.exception;
	}
}
