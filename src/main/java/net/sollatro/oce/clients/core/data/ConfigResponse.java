/*
 * Abstract response for configured server objects that adds a collection of group ids to the
 * modifiable base.
 */
package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ConfigResponse extends BaseModifyableResponse {

    private Collection<Long> groups;

    public Collection<Long> getGroups() {
        return groups;
    }
}
