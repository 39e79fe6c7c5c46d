/*
 * Resolves a data package's group name to a group id, reporting any lookup error or empty result
 * as the INVALID_GROUP sentinel instead of an Observable error.
 */
package net.sollatro.oce.services;

import net.sollatro.oce.clients.core.data.DescribableResponse;
import net.sollatro.oce.clients.groups.GroupsClient;
import net.sollatro.oce.model.datapackage.DataPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class GroupService {
    /**
     * Sentinel -1 meaning no usable group; callers must compare against it, as ProjectService does
     * before creating a project.
     */
    public static final Long INVALID_GROUP = -1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupService.class);

    private final GroupsClient groupsClient;

    public GroupService(GroupsClient groupsClient) {
        this.groupsClient = groupsClient;
    }

    /**
     * Always emits a value: the found id, or INVALID_GROUP when the lookup errors or completes
     * without an item.
     */
    public Observable<Long> getGroupId(DataPackage dataPackage) {
        LOGGER.info("Obtaining a group ID for a data package");
        return groupsClient.getGroupByName(dataPackage.getGroupName()
                                                    .get())
                           .map(new Func1<DescribableResponse, Long>() {
                               @Override
                               public Long call(DescribableResponse response) {
                                   return response.getId();
                               }
                           })
                           .onErrorReturn(new Func1<Throwable, Long>() {
                               @Override
                               public Long call(Throwable throwable) {
                                   return INVALID_GROUP;
                               }
                           })
                           .switchIfEmpty(Observable.just(INVALID_GROUP));
    }
}
