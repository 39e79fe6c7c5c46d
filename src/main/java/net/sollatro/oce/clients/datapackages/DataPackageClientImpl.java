/*
 * Implements the data-package operations as HTTP calls whose results come back as RxJava
 * Observables. Each public method builds one inner command object, configures it through chained
 * with-methods, converts it to an Observable and maps the reply. The read commands decode a
 * collection response, which MapPackages fans out into individual packages. Create and update post
 * a URL-encoded form built by their shared base class and turn the returned id into a partial
 * DataPackageResponse. The command classes are inner classes, so they read the enclosing client's
 * httpClient and endpoint.
 */
package net.sollatro.oce.clients.datapackages;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.belvelor.core.http.DefaultJsonHandlerWithError;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.datapackages.exception.DataPackageErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.DefaultErrorHandler;
import net.sollatro.oce.clients.model.ErrorResponse;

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

public class DataPackageClientImpl extends AbstractClient implements DataPackageClient {

    /**
     * Form field name for vendors; toInputForm adds it with an empty value, and its final filter
     * keeps it by matching on this name.
     */
    private static final String VENDORS = "vendors";

    public DataPackageClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }


    @Override
    public Observable<DataPackageResponse> getDataPackages(long studyId) {
        // checkId on studyId runs in the command's constructor during this call, before any
        // subscription; flatMap turns the single collection response into one emission per
        // package, and since no name is passed, the not-found message shows name='null'.
        return new GetPackagesEntCommand(studyId)
            .toObservable()
            .flatMap(new MapPackages(studyId, null));
    }

    /**
     * If the client-side filter leaves nothing, switchIfEmpty emits a ClientException with
     * PACKAGES_NOT_FOUND naming the requested name instead of completing empty.
     */
    @Override
    public Observable<DataPackageResponse> getDataPackageByName(long studyId, String name) {
        // Filter first on the query server side and afterwards filter response data on client side
        return new GetPackagesEntCommand(studyId).withName(name)
            .toObservable()
            .flatMap(new MapPackages(studyId, name))
            .filter(new Func1<DataPackageResponse, Boolean>() {
                @Override
                public Boolean call(DataPackageResponse response) {
                    // A null element never passes. With a blank name every non-null package
                    // passes; otherwise the match is exact but case-insensitive. For example, name
                    // 'ae' keeps 'AE' but drops 'AE-2' even if the server's q search returned it.
                    // A null package name becomes empty, so it matches no non-blank name.
                    return response != null
                        && (StringUtils.isBlank(name)
                        || StringUtils.defaultString(response.getName()).equalsIgnoreCase(name));
                }
            })
            .switchIfEmpty(Observable.error(new ClientException(DataPackageErrorCode.PACKAGES_NOT_FOUND,
                String.format("Data package not found for name='%s'", name))));
    }

    @Override
    public Observable<DataPackageResponse> getDataPackageById(long dataPackageId) {
        // GetPackageEntCommand reads the same collection-shaped DataPackagesResponse as the list
        // call, so MapPackages is reused; the package id fills MapPackages' studyId slot, which
        // only feeds its not-found message.
        return new GetPackageEntCommand(dataPackageId)
            .toObservable()
            .flatMap(new MapPackages(dataPackageId, null));
    }

    @Override
    public Observable<DataPackageResponse> createDataPackage(final DataPackageInput dataPackageInput,
                                                             Collection<Long> groupIds,
                                                             final String name) {
        // The with-calls only store values; validateInput and toInputForm run later, inside
        // createHttpRequest.
        return new CreateEntCommand()
            .withInput(dataPackageInput)
            .withGroupIds(groupIds)
            .withName(name)
            .toObservable()
            .map(new Func1<IdResponse, DataPackageResponse>() {
                @Override
                public DataPackageResponse call(IdResponse idResponse) {
                    // The result is assembled locally: only the id comes from the server, the
                    // engine id is copied from the input, and other fields stay unset.
                    DataPackageResponse response = new DataPackageResponse();
                    response.setId(idResponse.getId());
                    response.setEngineId(dataPackageInput.getEngineId());
                    // Same fallback as the form's name field: a null, empty or whitespace-only
                    // name, e.g. "  ", is replaced by the input's standard name.
                    response.setName(StringUtils.defaultIfBlank(name, dataPackageInput.getStandardName()));
                    return response;
                }
            });
    }

    @Override
    public Observable<DataPackageResponse> updateDataPackage(final DataPackageInput dataPackageInput,
                                                             Collection<Long> groupIds,
                                                             final String name) {
        return new UpdateEntCommand()
            .withPackageId(dataPackageInput.getPackageId())
            .withInput(dataPackageInput)
            .withGroupIds(groupIds)
            .withName(name)
            .toObservable()
            .map(new Func1<IdResponse, DataPackageResponse>() {
                @Override
                public DataPackageResponse call(IdResponse idResponse) {
                    // Unlike the create result, this one carries the input's latestGeneratedDefine
                    // and no engine id; the id is whatever the server returns.
                    DataPackageResponse response = new DataPackageResponse();
                    response.setId(idResponse.getId());
                    response.setName(StringUtils.defaultIfBlank(name, dataPackageInput.getStandardName()));
                    response.setLatestGeneratedDefine(dataPackageInput.getLatestGeneratedDefine());
                    return response;
                }
            });
    }


    /**
     * Read command for all packages of a study, optionally narrowed by a server-side name query;
     * the reply is decoded as JSON into DataPackagesResponse.
     */
    class GetPackagesEntCommand extends BaseHttpEntCommand<DataPackagesResponse, GetPackagesEntCommand> {

        private Long studyId;
        private String name;

        GetPackagesEntCommand withName(String name) {
            this.name = name;
            return getThis();
        }

        GetPackagesEntCommand(long studyId) {
            super("PI_GetPackages",
                DataPackageClientImpl.this.httpClient,
                new DefaultJsonHandler(DataPackagesResponse.class));
            // The value stored is what checkId returns for studyId under MISSING_STUDY_ID; it is
            // kept boxed so createHttpRequest can call toString on it.
            this.studyId = ClientPreconditions.checkId(studyId, DataPackageErrorCode.MISSING_STUDY_ID);
        }

        @Override
        protected GetPackagesEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // GET <endpoint>/studies/<studyId>/data-packages/readonly?q=<name>
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DataPackageClientImpl.this.endpoint)
                .addPath("studies")
                .addPath(studyId.toString())
                .addPath("data-packages")
                .addPath("readonly");
            // A blank or null name adds no q parameter, so the request lists every package of the
            // study.
            if (StringUtils.isNotBlank(name)) {
                builder.queryParam("q", name);
            }
            return new HttpGet(builder.build());
        }
    }

    /**
     * Collection wrapper that both read commands' JSON handlers decode into; MapPackages reads its
     * item list through ClientUtils.getData.
     */
    static class DataPackagesResponse extends BaseCollectionResponse<DataPackageResponse> {
    }

    /**
     * Fetches one package by id, decoded through the same collection type as the list call.
     */
    class GetPackageEntCommand extends BaseHttpEntCommand<DataPackagesResponse, GetPackageEntCommand> {

        private Long dataPackageId;

        GetPackageEntCommand(long dataPackageId) {
            super("PI_GetPackage",
                DataPackageClientImpl.this.httpClient,
                new DefaultJsonHandler(DataPackagesResponse.class));
            this.dataPackageId  = ClientPreconditions.checkId(dataPackageId, DataPackageErrorCode.MISSING_DATA_PACKAGE_ID);
        }

        @Override
        protected GetPackageEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // GET <endpoint>/data-packages/<id>
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DataPackageClientImpl.this.endpoint)
                .addPath("data-packages")
                .addPath(dataPackageId.toString());
            return new HttpGet(builder.build());
        }
    }

    /**
     * Shared base of the create and update commands. It holds the input, name and group ids set
     * through chained with-methods, and builds the URL-encoded form both commands send. Replies
     * are parsed as IdResponse, with ErrorResponse as the error body. The self type C lets each
     * with-method return the concrete subclass via getThis.
     */
    abstract class UpdateOrCreateEntCommand<C extends UpdateOrCreateEntCommand<?>>
        extends BaseHttpEntCommand<IdResponse, C>{

        private DataPackageInput input;

        C withInput(DataPackageInput input) {
            this.input = input;
            return getThis();
        }

        private String name;

        public C withName(String name) {
            this.name = name;
            return getThis();
        }

        private Collection<Long> groupIds;

        public C withGroupIds(Collection<Long> groupIds) {
            this.groupIds = groupIds;
            return getThis();
        }

        /**
         * The constructor argument is the command name handed to the base command, not the package
         * name stored by withName.
         */
        public UpdateOrCreateEntCommand(String name) {
            super(name,
                DataPackageClientImpl.this.httpClient,
                new DefaultJsonHandlerWithError(IdResponse.class, ErrorResponse.class),
                new DefaultErrorHandler() {
                    @Override
                    protected ClientErrorCode getClientErrorCode(HttpErrorWithResponse ex) {
                        // The error body is parsed into an ErrorResponse and passed to
                        // DataPackageErrorCode.mapError together with the code toClientErrorCode
                        // derives from the HTTP status.
                        ErrorResponse response = ClientErrorUtils.toErrorResponse(ex);
                        return DataPackageErrorCode.mapError(response, toClientErrorCode(ex.getStatusCode()));
                    }
                });
        }

        List<BasicNameValuePair> toInputForm() {
            // withInput must have been called first; the input is dereferenced throughout the form
            // below.
            ClientPreconditions.checkProvided(input, DataPackageErrorCode.MISSING_PACKAGE_INPUT);
            // Every field is added up front, with missing ids turned into empty strings by
            // emptyIfNull so the final filter can drop them. state is fixed at 1 and both active
            // flags at true. The usingLatest flags are always sent as true or false.
            // defineStandard requires getDefineStandard() to be non-null.
            Stream.Builder<BasicNameValuePair> form = Stream
                .<BasicNameValuePair>builder()
                .add(new BasicNameValuePair("name", StringUtils.defaultIfBlank(name, StringUtils.defaultString(input.getStandardName()))))
                .add(new BasicNameValuePair("study.id", emptyIfNull(input.getStudyId())))
                .add(new BasicNameValuePair("standardRelease.id", emptyIfNull(input.getStandardReleaseId())))
                .add(new BasicNameValuePair("standardSpecSnapshot.id", emptyIfNull(input.getStandardReleaseId())))
                .add(new BasicNameValuePair("state", Integer.toString(1)))
                .add(new BasicNameValuePair("active", "true"))
                .add(new BasicNameValuePair("isActive", "true"))
                .add(new BasicNameValuePair("meddraRelease.id", emptyIfNull(input.getMeddraReleaseId())))
                .add(new BasicNameValuePair("sdtmCtRelease.id", emptyIfNull(input.getSdtmCtReleaseId())))
                .add(new BasicNameValuePair("qrsCtRelease.id", emptyIfNull(input.getQrsCtReleaseId())))
                .add(new BasicNameValuePair("adamCtRelease.id", emptyIfNull(input.getAdamCtReleaseId())))
                .add(new BasicNameValuePair("sendCtRelease.id", emptyIfNull(input.getSendCtReleaseId())))
                .add(new BasicNameValuePair("bimoCtRelease.id", emptyIfNull(input.getBimoCtReleaseId())))
                .add(new BasicNameValuePair("snomedRelease.id", emptyIfNull(input.getSnomedReleaseId())))
                .add(new BasicNameValuePair("ndfRtRelease.id", emptyIfNull(input.getNdfRtReleaseId())))
                .add(new BasicNameValuePair("uniiRelease.id", emptyIfNull(input.getUniiReleaseId())))
                .add(new BasicNameValuePair("whodrugRelease.id", emptyIfNull(input.getWhodrugReleaseId())))
                .add(new BasicNameValuePair("loincRelease.id", emptyIfNull(input.getLoincReleaseId())))
                .add(new BasicNameValuePair("engineId", emptyIfNull(input.getEngineId())))
                .add(new BasicNameValuePair("usingLatestLoincRelease", Boolean.toString(input.isUsingLatestLoincRelease())))
                .add(new BasicNameValuePair("usingLatestUniiRelease", Boolean.toString(input.isUsingLatestUniiRelease())))
                .add(new BasicNameValuePair("usingLatestSnomedRelease", Boolean.toString(input.isUsingLatestSnomedRelease())))
                .add(new BasicNameValuePair("usingLatestNdfrtRelease", Boolean.toString(input.isUsingLatestNdfrtRelease())))
                .add(new BasicNameValuePair(VENDORS, ""))
                .add(new BasicNameValuePair("defineStandard", Integer.toString(input.getDefineStandard().getId())));

            // Groups are sent as one comma-joined field, e.g. ids [3, 7] become groups=3,7; a null
            // or empty collection sends no groups field.
            if (groupIds != null && !groupIds.isEmpty()) {
                form.add(toPair("groups", groupIds.stream()));
            }
            // getUsers() must not return null here; an empty user list sends no users field,
            // otherwise the users are joined with commas like the groups.
            if (!input.getUsers().isEmpty()) {
                form.add(toPair("users", input.getUsers().stream()));
            }
            // blank values are dropped, except the always-sent empty vendors entry
            return form.build()
                .filter(pair -> pair.getName().equals(VENDORS) || StringUtils.isNotBlank(pair.getValue()))
                .collect(Collectors.toList());
        }

        /**
         * Requires the study, standard release and SDTM CT release ids to be present and to pass
         * checkId, each with its own MISSING or INVALID error code; CreateEntCommand runs it
         * before building its request.
         */
        void validateInput() {
            ClientPreconditions.checkProvided(input.getStudyId(), DataPackageErrorCode.MISSING_STUDY_ID);
            ClientPreconditions.checkId(input.getStudyId(), DataPackageErrorCode.INVALID_STUDY_ID);
            ClientPreconditions.checkProvided(input.getStandardReleaseId(), DataPackageErrorCode.MISSING_STANDARD_RELEASE_ID);
            ClientPreconditions.checkId(input.getStandardReleaseId(), DataPackageErrorCode.INVALID_STANDARD_RELEASE_ID);
            ClientPreconditions.checkProvided(input.getSdtmCtReleaseId(), DataPackageErrorCode.MISSING_SDTMCT_RELEASE_ID);
            ClientPreconditions.checkId(input.getSdtmCtReleaseId(), DataPackageErrorCode.INVALID_SDTMCT_RELEASE_ID);
        }

    }

    /**
     * Turns a null id into "" and anything else into its toString, e.g. 42L becomes "42"; the
     * empty results are what toInputForm's blank filter removes.
     */
    private static String emptyIfNull(Object o) {
        return Objects.toString(o, "");
    }

    /**
     * Joins the items' toString values with commas into a single form field; a null item becomes
     * "null" through Objects::toString.
     */
    private static BasicNameValuePair toPair(String name, Stream<?> items) {
        return new BasicNameValuePair(name, items.map(Objects::toString).collect(Collectors.joining(",")));
    }

    /**
     * Creates a package by posting the form to the data-packages collection URL.
     */
    class CreateEntCommand extends UpdateOrCreateEntCommand<CreateEntCommand> {

        public CreateEntCommand() {
            super("PI_CreateDataPkg");
        }

        @Override
        protected CreateEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // POST <endpoint>/data-packages with the input form
            validateInput();
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DataPackageClientImpl.this.endpoint)
                .addPath("data-packages");

            HttpPost request = new HttpPost(builder.build());
            // The form pairs are encoded as application/x-www-form-urlencoded in UTF-8.
            request.setEntity(new UrlEncodedFormEntity(toInputForm(), Consts.UTF_8));
            return request;
        }

    }

    /**
     * Updates an existing package by posting the same form to that package's own URL.
     */
    class UpdateEntCommand extends UpdateOrCreateEntCommand<UpdateEntCommand> {

        UpdateEntCommand withPackageId(Long packageId) {
            this.packageId  = ClientPreconditions.checkId(packageId, DataPackageErrorCode.INVALID_PACKAGE_ID);
            return getThis();
        }

        /**
         * Primitive field, so it holds 0 until withPackageId sets it.
         */
        private long packageId;

        public UpdateEntCommand() {
            super("PI_UpdateDataPkg");
        }

        @Override
        protected UpdateEntCommand getThis() {
            return this;
        }

        /**
         * Rechecks packageId at request time, so a command that skipped withPackageId passes its
         * default 0 through checkId.
         */
        @Override
        protected HttpUriRequest createHttpRequest() {
            // POST <endpoint>/data-packages/<packageId> with the input form
            ClientPreconditions.checkId(packageId, DataPackageErrorCode.INVALID_PACKAGE_ID);

            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DataPackageClientImpl.this.endpoint)
                .addPath("data-packages")
                .addPath(packageId);
            HttpPost request = new HttpPost(builder.build());
            request.setEntity(new UrlEncodedFormEntity(toInputForm(), Consts.UTF_8));
            return request;
        }
    }

    /**
     * Flat-map step shared by the three read methods: unpacks the collection response and emits
     * each package as its own item; studyId and name only feed the not-found message.
     */
    class MapPackages implements Func1<DataPackagesResponse, Observable<DataPackageResponse>> {

        private final Long studyId;
        private final String name;

        MapPackages(Long studyId, String name) {
            this.studyId = studyId;
            this.name = name;
        }

        @Override
        public Observable<DataPackageResponse> call(DataPackagesResponse response) {
            List<DataPackageResponse> packages = ClientUtils.getData(response);
            // checkEmpty receives PACKAGES_NOT_FOUND and a message naming studyId and name for an
            // empty package list; with a null name the message reads name='null'.
            ClientPreconditions.checkEmpty(packages,
                String.format("Cannot find packages for studyId=%s and name='%s'",
                    studyId.toString(), name),
                DataPackageErrorCode.PACKAGES_NOT_FOUND);
            // Observable.from emits the list's elements in order, so subscribers receive packages
            // one at a time rather than the list.
            return Observable.from(packages);
        }
    }

}
