package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.sollatro.oce.clients.model.ErrorResponse;

/**
 * Error body of the standards end-points; same shape as {@link ErrorResponse}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorData extends ErrorResponse {
}
