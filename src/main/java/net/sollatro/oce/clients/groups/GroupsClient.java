package net.sollatro.oce.clients.groups;

import net.sollatro.oce.clients.core.data.DescribableResponse;

import rx.Observable;

/**
 * Group client
 *
 */
public interface GroupsClient {

    /**
     * Get all available groups.
     *
     * @return response with a list of groups
     */
    Observable<DescribableResponse> getGroups();

    /**
     * Get a group by name.
     *
     * @param name name of the group
     * @return response with a group name
     */
    Observable<DescribableResponse> getGroupByName(String name);
}
