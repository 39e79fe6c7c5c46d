/*
 * Error code contract that adds a code string to the ExceptionCode message.
 */
package net.sollatro.oce.clients.core.exception;

import net.belvelor.core.model.ExceptionCode;

public interface ClientErrorCode extends ExceptionCode {

	String getCode();

}
