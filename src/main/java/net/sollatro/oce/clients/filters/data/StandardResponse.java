package net.sollatro.oce.clients.filters.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.sollatro.oce.clients.core.data.BaseResponse;

/**
 * The standard an issue filter belongs to (nested {@code filter} object of {@link FilterResponse}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardResponse extends BaseResponse {
}
