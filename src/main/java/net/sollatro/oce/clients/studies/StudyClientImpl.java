/*
 * Talks to the study service through three HTTP commands. One lists a project's studies, one lists
 * all studies with an optional name query, and one creates a study by a form POST. The public
 * methods turn each collection response into a stream of StudyResponse items after running
 * checkEmpty with STUDIES_NOT_FOUND. The lookup methods then filter that stream and turn an empty
 * result into a STUDIES_NOT_FOUND ClientException through switchIfEmpty. Every command is an inner
 * class that reads the enclosing client's httpClient and endpoint, and each public call builds a
 * new command.
 */
package net.sollatro.oce.clients.studies;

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
import net.sollatro.oce.clients.studies.data.StudyResponse;
import net.sollatro.oce.clients.studies.exception.StudyErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import rx.Observable;
import rx.functions.Func1;

public class StudyClientImpl extends AbstractClient implements StudyClient {

    public StudyClientImpl(final HttpClient httpClient, final String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<StudyResponse> getStudies(final long project) {
        // The project id goes through checkId in the command's constructor, so that check runs
        // here on the calling thread before any Observable is returned.
        return new GetStudiesEntCommand(project).toObservable()
                .flatMap(new Func1<StudiesResponse, Observable<StudyResponse>>() {
                    @Override
                    public Observable<StudyResponse> call(StudiesResponse studiesResponse) {
                        List<StudyResponse> studies = ClientUtils.getData(studiesResponse);
                        // The message carries the id, for example "Cannot find studies for
                        // project=42".
                        ClientPreconditions.checkEmpty(studies, String.format("Cannot find studies for project=%d", project), StudyErrorCode.STUDIES_NOT_FOUND);
                        return Observable.from(studies);
                    }
                });
    }

    @Override
    public Observable<StudyResponse> getAllStudies() {
        return new GetAllStudiesEntCommand().toObservable()
                .flatMap(new Func1<StudiesResponse, Observable<StudyResponse>>() {
                    @Override
                    public Observable<StudyResponse> call(StudiesResponse studiesResponse) {
                        List<StudyResponse> studies = ClientUtils.getData(studiesResponse);
                        ClientPreconditions.checkEmpty(studies, "Cannot get all studies", StudyErrorCode.STUDIES_NOT_FOUND);
                        return Observable.from(studies);
                    }
                });
    }

    @Override
    public Observable<StudyResponse> getStudyByNameAndProject(final String projectName, final String name) {
        // The name is sent as a query parameter to narrow the list on the server. The project is
        // then compared on the client. If the name is blank, no query parameter is added and every
        // study is fetched.
        return new GetAllStudiesEntCommand().withName(name).toObservable()
                .flatMap(new Func1<StudiesResponse, Observable<StudyResponse>>() {
                    @Override
                    public Observable<StudyResponse> call(StudiesResponse studiesResponse) {
                        List<StudyResponse> studies = ClientUtils.getData(studiesResponse);
                        // If the server returns nothing, the error gives only the name. This
                        // differs from the switchIfEmpty below, which covers studies that are
                        // found but belong to other projects.
                        ClientPreconditions.checkEmpty(studies, String.format("Cannot find studies for study name=%s", name), StudyErrorCode.STUDIES_NOT_FOUND);
                        return Observable.from(studies);
                    }
                })
                .filter(new Func1<StudyResponse, Boolean>() {
                    @Override
                    public Boolean call(StudyResponse study) {
                        // StringUtils.equalsIgnoreCase treats two nulls as equal, so a null
                        // projectName matches only studies whose project is null.
                        return StringUtils.equalsIgnoreCase(study.getProject(), projectName);
                    }
                })
                .switchIfEmpty(Observable.error(new ClientException(StudyErrorCode.STUDIES_NOT_FOUND, String.format("Cannot find studies for study name=%s and project=%s", name, projectName))));
    }

    @Override
    public Observable<StudyResponse> getStudyByName(final long project, final String name) {
        if (StringUtils.isBlank(name)) {
            // A blank name fails as an error Observable without calling the service.
            return Observable.error(new ClientException(StudyErrorCode.STUDIES_NOT_FOUND, "Cant find study for empty name"));
        }
        return getStudies(project).filter(new Func1<StudyResponse, Boolean>() {
            @Override
            public Boolean call(StudyResponse response) {
                // Null items are skipped. A null study name becomes "", which never equals the
                // non-blank name that passes the guard above.
                return response != null
                        && (StringUtils.isBlank(name) || StringUtils.defaultString(response.getName()).equalsIgnoreCase(name));
            }
        }).switchIfEmpty(Observable.error(new ClientException(StudyErrorCode.STUDIES_NOT_FOUND, String.format("Cant find study for name='%s' and project=%d", name, project))));
    }

    @Override
    public Observable<StudyResponse> createStudy(final long project, final String name) {
        // withProjectId and withStudyName validate their arguments immediately, on the calling
        // thread.
        return new CreateStudyEntCommand().withProjectId(project).withStudyName(name)
                .toObservable().map(new Func1<IdResponse, StudyResponse>() {
                    @Override
                    public StudyResponse call(IdResponse idResponse) {
                        // Only the returned id and the requested name are filled in. Other fields
                        // of the result, such as its project, stay unset.
                        StudyResponse response = new StudyResponse();
                        response.setId(idResponse.getId());
                        response.setName(name);
                        return response;
                    }
                });
    }

    // static nested entity response classes

    static class StudiesResponse extends BaseCollectionResponse<StudyResponse> {
    }

    // implementation of command(s)

    class GetStudiesEntCommand extends BaseHttpEntCommand<StudiesResponse, GetStudiesEntCommand> {

        /**
         * Stores the value returned by checkId and is read later when the URI is built.
         */
        private Long projectId;

        public GetStudiesEntCommand(final Long projectId) {
            super("PI_GetStudies", StudyClientImpl.this.httpClient, new DefaultJsonHandler<>(StudiesResponse.class));
            this.projectId = ClientPreconditions.checkId(projectId, StudyErrorCode.MISSING_PROJECT_ID);
        }

        @Override
        protected GetStudiesEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Builds a GET to endpoint/projects/{projectId}/studies/readonly. For example, id 42
            // gives ".../projects/42/studies/readonly".
            return new HttpGet(BaseHttpCommand.UriBuilderWrapper.fromUri(StudyClientImpl.this.endpoint)
                    .addPath("projects")
                    .addPath(projectId.toString())
                    .addPath("studies")
                    .addPath("readonly")
                    .build()
            );
        }
    }

    class GetAllStudiesEntCommand extends BaseHttpEntCommand<StudiesResponse, GetAllStudiesEntCommand> {

        private String name;

        public GetAllStudiesEntCommand() {
            super("PI_GetAllStudies", StudyClientImpl.this.httpClient, new DefaultJsonHandler<>(StudiesResponse.class));
        }

        /**
         * This setter is package-private and fluent, and a blank value leaves the request
         * unfiltered.
         */
        GetAllStudiesEntCommand withName(String name) {
            this.name = name;
            return getThis();
        }

        @Override
        protected GetAllStudiesEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(StudyClientImpl.this.endpoint)
                    .addPath("studies");

            // For example, name "ABC" gives ".../studies?name=ABC", while a null or blank name
            // gives ".../studies".
            if (StringUtils.isNotBlank(name)) {
                builder.queryParam("name", name);
            }

            return new HttpGet(builder.build());
        }
    }

    /**
     * Both fields are set through the with methods before toObservable. A command built only with
     * the constructor has null fields until then.
     */
    class CreateStudyEntCommand extends BaseHttpEntCommand<IdResponse, CreateStudyEntCommand> {

        private Long projectId;

        private String studyName;

        CreateStudyEntCommand withProjectId(Long projectId) {
            this.projectId = ClientPreconditions.checkId(projectId, StudyErrorCode.MISSING_PROJECT_ID);
            return getThis();
        }

        CreateStudyEntCommand withStudyName(String studyName) {
            this.studyName = ClientPreconditions.checkProvided(studyName, StudyErrorCode.MISSING_STUDY_NAME);
            return getThis();
        }

        public CreateStudyEntCommand() {
            super("PI_CreateStudy", StudyClientImpl.this.httpClient, new DefaultJsonHandler<>(IdResponse.class));
        }

        @Override
        protected CreateStudyEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // These checks repeat because request creation happens later than the with methods,
            // and a command whose with methods were never called still has null fields.
            ClientPreconditions.checkId(projectId, StudyErrorCode.MISSING_PROJECT_ID);
            ClientPreconditions.checkProvided(studyName, StudyErrorCode.MISSING_STUDY_NAME);

            HttpPost request = new HttpPost(BaseHttpCommand.UriBuilderWrapper.fromUri(StudyClientImpl.this.endpoint)
                    .addPath("studies")
                    .build()
            );

            // Besides the name and project.id, every creation sends state "1", isActive "true" and
            // an empty vendors value.
            List<BasicNameValuePair> fields = new ArrayList<>();
            fields.add(new BasicNameValuePair("name", studyName));
            fields.add(new BasicNameValuePair("state", Integer.toString(1)));
            fields.add(new BasicNameValuePair("isActive", Boolean.toString(true)));
            fields.add(new BasicNameValuePair("vendors", ""));
            fields.add(new BasicNameValuePair("project.id", projectId.toString()));

            // Sends a UTF-8 application/x-www-form-urlencoded body, for example
            // "name=My+Study&state=1&isActive=true&vendors=&project.id=42".
            request.setEntity(new UrlEncodedFormEntity(fields, Consts.UTF_8));

            return request;
        }
    }
}
