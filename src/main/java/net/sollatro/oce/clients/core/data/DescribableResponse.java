/*
 * Concrete response that adds an optional description to the id, name and href of its base.
 */
package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DescribableResponse extends BaseResponse {

    private String description;

    public String getDescription() {
        return description;
    }
}
