/*
 * Holds one issue filter returned by the filters service, the describable fields of its parent
 * plus a nested standard, with unknown JSON properties ignored during Jackson binding.
 */
package net.sollatro.oce.clients.filters.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.sollatro.oce.clients.core.data.DescribableResponse;

/**
 * Response data transfer object
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterResponse extends DescribableResponse {

    private StandardResponse filter;

    /**
     * Default constructor
     */
    public FilterResponse() {
        super();
    }

    public StandardResponse getFilter() {
        return filter;
    }

    public void setFilter(StandardResponse filter) {
        this.filter = filter;
    }
}
