package net.sollatro.oce.clients.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Markup interface for responses that may contain error lists
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ErrorListResponse {
    /**
     * Error messages carried by a response body; unknown JSON fields are ignored.
     */
    List<String> getErrors();
}
