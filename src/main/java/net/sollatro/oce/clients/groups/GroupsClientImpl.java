/*
 * Queries the groups path of the service endpoint and emits each returned group as a separate
 * item. Each public call builds a new GetGroupsEntCommand. A non-blank name is sent as the q query
 * parameter and is also passed to GroupMap, which checks the returned list for emptiness and then
 * keeps only groups whose name equals it, ignoring case.
 */
package net.sollatro.oce.clients.groups;

import java.util.List;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.DescribableResponse;
import net.sollatro.oce.clients.groups.exception.GroupErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;
import rx.functions.Func1;

/**
 * Default implementation for {@link GroupsClient}.
 *
 */
public class GroupsClientImpl extends AbstractClient implements GroupsClient {

    /**
     * Default constructor
     *
     * @param httpClient {@link HttpClient} instance to use for communication with server.
     * @param endpoint   service endpoint URL.
     */
    public GroupsClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<DescribableResponse> getGroups() {
        // A null name means no q parameter and no local filtering, so every group the server
        // returns is emitted.
        return new GetGroupsEntCommand()
            .toObservable()
            .flatMap(new GroupMap(null));
    }

    @Override
    public Observable<DescribableResponse> getGroupByName(final String name) {
        return new GetGroupsEntCommand()
            .withGroupName(name)
            .toObservable()
            .flatMap(new GroupMap(name));
    }

    static class GroupsResponse extends BaseCollectionResponse<DescribableResponse> {
    }

    class GetGroupsEntCommand extends BaseHttpEntCommand<GroupsResponse, GetGroupsEntCommand> {
        private String groupName;

        GetGroupsEntCommand withGroupName(String groupName) {
            this.groupName = groupName;
            return getThis();
        }

        GetGroupsEntCommand() {
            super("PI_GetGroups", httpClient, new DefaultJsonHandler<>(GroupsResponse.class));
        }

        @Override
        protected GetGroupsEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint).addPath("groups");
            // Blank names, null included, are left out of the URL, matching the blank check in
            // GroupMap, which then skips filtering.
            if (StringUtils.isNotBlank(groupName)) {
                builder.queryParam("q", groupName);
            }
            return new HttpGet(builder.build());
        }
    }

    class GroupMap implements Func1<GroupsResponse, Observable<DescribableResponse>> {

        private final String name;

        GroupMap(String name) {
            this.name = name;
        }

        @Override
        public Observable<DescribableResponse> call(GroupsResponse response) {
            List<DescribableResponse> groups = ClientUtils.getData(response);
            // checkEmpty sees the full server list before the name filter runs, so when the server
            // returns groups but none match the name exactly, the result is simply an empty
            // stream.
            ClientPreconditions.checkEmpty(groups, String.format("Cannot find group for name='%s'", name), GroupErrorCode.GROUP_NOT_FOUND);
            if (StringUtils.isBlank(name)) {
                return Observable.from(groups);
            }
            return Observable.from(groups)
                .filter(new Func1<DescribableResponse, Boolean>() {
                    @Override
                    public Boolean call(DescribableResponse response) {
                        // defaultString turns a null group name into an empty string so the
                        // comparison never hits null; for example, name "admin" keeps "Admin" and
                        // "ADMIN" but drops "admins".
                        return StringUtils.defaultString(response.getName()).equalsIgnoreCase(name);
                    }
                });
        }
    }
}
