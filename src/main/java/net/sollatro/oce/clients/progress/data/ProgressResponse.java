/*
 * Progress of a server job as read from JSON: a label, a percentage, completion and failure flags
 * and any error messages, exposed through ErrorListResponse.
 */
package net.sollatro.oce.clients.progress.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

import net.sollatro.oce.clients.model.ErrorListResponse;

import org.apache.commons.lang3.ObjectUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressResponse implements ErrorListResponse {

    private String label;

    /**
     * Primitive, so an absent percent reads as 0 and the boxed Long from the getter is never null.
     */
    private long percent;

    private Boolean isComplete;

    private Boolean isFailed;

    private List<String> errors;

    public String getLabel() {
        return label;
    }

    public Long getPercent() {
        return percent;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public Boolean getIsFailed() {
        return isFailed;
    }

    @Override
    public List<String> getErrors() {
        // A missing errors array yields an empty list, so callers can iterate without a null
        // check.
        return ObjectUtils.defaultIfNull(errors, Collections.emptyList());
    }
}
