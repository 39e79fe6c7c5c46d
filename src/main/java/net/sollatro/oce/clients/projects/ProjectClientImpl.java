/*
 * Reads, creates and updates projects through a REST endpoint, exposing each operation as an rx
 * Observable. Reads go through GetProjectsEntCommand, whose collection body ProjectMap splits into
 * individual ProjectResponse emissions; getProject then keeps only exact name matches. Creates and
 * updates share CreateOrUpdateProjectCommand, which sends the same form fields via POST or PUT.
 * The returned IdResponse is then turned into a ProjectResponse. Each call builds a new
 * inner-class command that borrows the outer client's httpClient and endpoint.
 */
package net.sollatro.oce.clients.projects;

import java.util.ArrayList;
import java.util.List;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.projects.data.ProjectResponse;
import net.sollatro.oce.clients.projects.exception.ProjectErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Implementation of {@link ProjectClient}.
 *
 */
public class ProjectClientImpl extends AbstractClient implements
        ProjectClient {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ProjectClientImpl.class);

    public ProjectClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<ProjectResponse> getProjects() {
        // A null name goes to ProjectMap since no name applies here, so its not-found message
        // reads name='null'.
        return new GetProjectsEntCommand().toObservable()
                .flatMap(new ProjectMap(null));
    }

    @Override
    public Observable<ProjectResponse> getProject(final String name) {
        // Non-quiet by default, so a failed request goes through the base command's error
        // handling.
        return getProject(name, false);
    }

    @Override
    public Observable<ProjectResponse> getProject(final String name, boolean quiet) {
        LOGGER.info("Getting project {}", name);
        // Results of the q search are narrowed by the filter below, so a match depends on both the
        // server search and this client-side check.
        return new GetProjectsEntCommand().withProjectName(name)
                .withQuiet(quiet)
                .toObservable()
                .flatMap(new ProjectMap(name))
                .filter(new Func1<ProjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ProjectResponse response) {
                        // Keeps a response only if its name equals the requested one ignoring
                        // case, with a null name treated as empty. A blank requested name keeps
                        // every non-null response. For name 'Alpha', responses 'alpha' and 'Alpha
                        // Beta' leave only 'alpha'.
                        return response != null
                                && (StringUtils.isBlank(name)
                                || StringUtils.defaultString(response.getName()).equalsIgnoreCase(name));
                    }
                }).switchIfEmpty(Observable.<ProjectResponse>error(new ClientException(
                        ProjectErrorCode.PROJECTS_NOT_FOUND,
                        String.format("project is not found for name='%s'", name)
                )));
    }

    @Override
    public Observable<ProjectResponse> createProject(String name, Long groupId) {
        return createOrUpdateProject(name, groupId,
                new ProjectClientImpl.CreateProjectEntCommand());
    }

    @Override
    public Observable<ProjectResponse> updateProject(Long id, String name, Long groupId) {
        // withProjectId runs while the argument is built, so the id is checked before the group
        // and name are set.
        return createOrUpdateProject(name, groupId,
                new ProjectClientImpl.UpdateProjectEntCommand()
                .withProjectId(id));
    }

    private Observable<ProjectResponse> createOrUpdateProject(String name, Long groupId,
                final CreateOrUpdateProjectCommand<?> cmd) {
        // The name is validated here in withProjectName and again in toEntity.
        return cmd.withGroupId(groupId)
                .withProjectName(name)
                .toObservable()
                .map(new Func1<IdResponse, ProjectResponse>() {
                    @Override
                    public ProjectResponse call(IdResponse idResponse) {
                        final ProjectResponse response = new ProjectResponse();
                        response.setId(idResponse.getId());
                        response.setName(name);
                        return response;
                    }
                });
    }

    /**
     * Concrete subclass gives DefaultJsonHandler a class token for the generic collection type.
     */
    static class ProjectsResponse extends BaseCollectionResponse<ProjectResponse> { }


    class GetProjectsEntCommand extends BaseHttpEntCommand<ProjectsResponse, GetProjectsEntCommand> {

        private String projectName;

        /**
         * When true, handle only logs failures instead of delegating to the base handling.
         */
        private boolean quiet;

        /**
         * Not validated: a null or blank name leaves out the q parameter and so lists all
         * projects.
         */
        GetProjectsEntCommand withProjectName(String projectName) {
            this.projectName = projectName;
            return getThis();
        }

        public GetProjectsEntCommand withQuiet(boolean quiet) {
            this.quiet = quiet;
            return this;
        }

        GetProjectsEntCommand() {
            super("PI_GetProjects", ProjectClientImpl.this.httpClient, new DefaultJsonHandler(
                    ProjectsResponse.class));
        }

        @Override
        protected GetProjectsEntCommand getThis() {
            return this;
        }

        @Override
        protected boolean handle(Exception ex) {
            // Returns false after logging and skips super.handle; when quiet is false the base
            // class decides.
            if (quiet) {
                LOGGER.warn("command='{}' failed with message: {}.", getName(), ex.getMessage());
                return false;
            } else {
                return super.handle(ex);
            }
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // The path is endpoint/projects/readonly, with ?q=<name> added only for a non-blank
            // name.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper
                    .fromUri(ProjectClientImpl.this.endpoint)
                    .addPath("projects").addPath("readonly");
            if (StringUtils.isNotBlank(projectName)) {
                builder.queryParam("q", projectName);
            }
            return new HttpGet(builder.build());
        }

    }

    /**
     * The self-typed parameter C lets the shared fluent setters return the concrete subclass, so
     * withGroupId(...).withProjectName(...) keeps the subtype.
     */
    abstract class CreateOrUpdateProjectCommand<C extends CreateOrUpdateProjectCommand<?>>
            extends BaseHttpEntCommand<IdResponse, C> {

        private Long groupId;

        private String projectName;

        CreateOrUpdateProjectCommand(String name) {
            super(name, ProjectClientImpl.this.httpClient, new DefaultJsonHandler(IdResponse.class));
        }

        C withGroupId(Long groupId) {
            this.groupId = groupId;
            return getThis();
        }

        C withProjectName(String projectName) {
            this.projectName = ClientPreconditions.checkProvided(projectName, ProjectErrorCode.MISSING_PROJECT_NAME);
            return getThis();
        }

        UrlEncodedFormEntity toEntity() {
            // Checked again because toEntity can run on a command whose withProjectName was never
            // called.
            ClientPreconditions.checkProvided(projectName, ProjectErrorCode.MISSING_PROJECT_NAME);

            List<BasicNameValuePair> fields = new ArrayList<>();
            fields.add(new BasicNameValuePair("name", projectName));
            // state and isActive are sent with the same fixed values on both create and update.
            fields.add(new BasicNameValuePair("state", Integer.toString(1)));
            fields.add(new BasicNameValuePair("isActive", Boolean.toString(true)));
            // groups is sent only for a positive id; null, 0 or negative values leave the field
            // out. A groupId of 7 adds groups=7.
            if (groupId != null && groupId > 0L) {
                fields.add(new BasicNameValuePair("groups", groupId.toString()));
            }
            // The form body is URL-encoded as UTF-8, so non-ASCII project names keep their
            // characters.
            return new UrlEncodedFormEntity(fields, Consts.UTF_8);
        }

    }

    class CreateProjectEntCommand extends CreateOrUpdateProjectCommand<CreateProjectEntCommand> {

        CreateProjectEntCommand() {
            super("PI_CreateProject");
        }

        @Override
        protected ProjectClientImpl.CreateProjectEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Create posts the form to endpoint/projects with no id in the path.
            HttpPost request = new HttpPost(BaseHttpCommand.UriBuilderWrapper
                    .fromUri(ProjectClientImpl.this.endpoint)
                    .addPath("projects").build());
            request.setEntity(toEntity());
            return request;
        }
    }

    class UpdateProjectEntCommand extends CreateOrUpdateProjectCommand<UpdateProjectEntCommand> {

        /**
         * Set only through withProjectId; createHttpRequest uses it as the last path segment.
         */
        private Long id;

        UpdateProjectEntCommand() {
            super("PI_UpdateProject");
        }

        UpdateProjectEntCommand withProjectId(Long id) {
            this.id = ClientPreconditions.checkProvided(id, ProjectErrorCode.MISSING_PROJECT_ID);
            return getThis();
        }


        @Override
        protected UpdateProjectEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Update puts the same form to endpoint/projects/<id>, so id 42 gives .../projects/42.
            HttpPut request = new HttpPut(BaseHttpCommand.UriBuilderWrapper
                    .fromUri(ProjectClientImpl.this.endpoint)
                    .addPath("projects").addPath(id).build());
            request.setEntity(toEntity());
            return request;
        }
    }


    /**
     * Turns one collection response into a stream of its projects; name is used only in the
     * not-found message.
     */
    class ProjectMap implements Func1<ProjectsResponse, Observable<ProjectResponse>> {

        private final String name;

        ProjectMap(String name) {
            this.name = name;
        }

        @Override
        public Observable<ProjectResponse> call(ProjectsResponse response) {
            List<ProjectResponse> projects = ClientUtils.getData(response);
            // The list goes to checkEmpty with PROJECTS_NOT_FOUND and a message naming the
            // searched project, where String.valueOf prints a null name as 'null'.
            ClientPreconditions.checkEmpty(projects,
                    String.format("Cannot find projects for name='%s'", String.valueOf(name)),
                    ProjectErrorCode.PROJECTS_NOT_FOUND);
            // Each project is emitted separately so callers can filter or pick single items.
            return Observable.from(projects);
        }
    }

}
