/*
 * Implements the Define client over HTTP by building one command object per call, each a
 * BaseHttpEntCommand subclass that shares the outer httpClient and endpoint, and turning it into
 * an Observable. Uploads and exports of a new request try a newer endpoint first and, through
 * EntCommandWithFallBack, fall back to a legacy endpoint when the failure matches one of the
 * static predicates. ErrorMapper turns a 404, or a body saying no defines exist, into
 * NOTFOUND_DEFINES, which is the error that sends exports to the legacy path. String responses
 * become IdResponse values; getHistory is the only method that blocks.
 */
package net.sollatro.oce.clients.define;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultInputStreamHandler;
import net.belvelor.core.http.DefaultJsonHandlerWithStringError;
import net.belvelor.core.http.DefaultStringHandler;
import net.belvelor.core.http.HttpUtils;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.core.exception.DefaultClientExceptionCode;
import net.sollatro.oce.clients.define.data.ExportType;
import net.sollatro.oce.clients.define.data.FileImportRequest;
import net.sollatro.oce.clients.define.data.HistoryResponse;
import net.sollatro.oce.clients.define.data.ImportRequest;
import net.sollatro.oce.clients.define.data.IssueResponse;
import net.sollatro.oce.clients.define.data.MetadataImportRequest;
import net.sollatro.oce.clients.define.exception.DefineErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.DefaultErrorHandler;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;
import net.sollatro.oce.clients.model.ErrorResponse;
import net.sollatro.oce.clients.util.CastingPredicate;
import net.sollatro.oce.clients.util.EntCommandWithFallBack;
import net.sollatro.oce.clients.util.JsonEntityBuilder;
import net.sollatro.oce.clients.validator.exception.ValidatorErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import rx.Observable;

/**
 * An implementation of the {@link DefineClient}.
 */
public class DefineClientImpl extends AbstractClient implements DefineClient {
    /**
     * Shared mapper, used only by RemoteUploadCommand to serialise its one-key JSON body.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Serves as both the command name and the ErrorMapper log context for every export command.
     */
    private static final String PI_DEFINE_EXPORT = "PI_Define_Export";

    /**
     * Path segment for the legacy XML upload; uploadDefine and remoteDefine both post to
     * defines/{id}/uploadXml.
     */
    private static final String UPLOAD_XML_TYPE = "uploadXml";

    /**
     * Built from two nested CastingPredicates: the outer one works on a ClientException, and the
     * inner one tests that exception's cause as an HttpResponseException, comparing its status
     * code with 303 See Other.
     */
    private static final Predicate<Throwable> SEE_OTHER = new CastingPredicate<>(ClientException.class,
            t -> new CastingPredicate<>(HttpResponseException.class, ex -> HttpStatus.SC_SEE_OTHER == ex.getStatusCode())
                    .test(t.getCause()));

    /**
     * Used together with SEE_OTHER as the condition under which a new-style upload falls back to
     * the legacy upload command.
     */
    private static final Predicate<Throwable> DATA_NOT_FOUND = new CastingPredicate<>(ClientException.class,
            t -> HttpErrorCode.DATA_NOT_FOUND == t.getErrorCode());

    /**
     * ErrorMapper yields NOTFOUND_DEFINES for a 404 or a "No defines exist" body; export uses this
     * predicate to switch to the legacy export path.
     */
    private static final Predicate<Throwable> DEFINE_NOT_FOUND = new CastingPredicate<>(ClientException.class,
            t -> DefineErrorCode.NOTFOUND_DEFINES == t.getErrorCode());

    public DefineClientImpl(final HttpClient httpClient, final String endpoint) {
        super(httpClient, endpoint);
    }

    /**
     * A legacy upload is the default; for a new request, the wizard import runs first and the same
     * legacy command is kept as its fallback. The response body string becomes an IdResponse.
     */
    @Override
    public Observable<IdResponse> uploadExcel(final FileImportRequest request) {
        BaseHttpEntCommand<String, ?> command = new LegacyFileUploadCommand(
                "PI_Define_Legacy_Excel_Upload", "uploadExcel", request);

        if (request.isNew()) {
            command = new EntCommandWithFallBack<>(new ImportCommand("PI_Define_Excel_Upload", "import-excel", request),
                    command, DATA_NOT_FOUND.or(SEE_OTHER));
        }

        return command.toObservable().map(IdResponse::idResponse);
    }

    @Override
    public Observable<IdResponse> uploadDefine(final FileImportRequest request) {
        BaseHttpEntCommand<String, ?> command = new LegacyFileUploadCommand("PI_Legacy_XML_Upload", UPLOAD_XML_TYPE,
                request);

        // Same pattern as uploadExcel, with the "import-xml" data source; the fallback is a
        // separately built legacy XML upload command.
        if (request.isNew()) {
            command = new EntCommandWithFallBack<>(
                    new ImportCommand("PI_Define_XML_Upload", "import-xml", request),
                    new LegacyFileUploadCommand("PI_Legacy_XML_Upload", UPLOAD_XML_TYPE, request),
                    DATA_NOT_FOUND.or(SEE_OTHER));
        }

        return command.toObservable()
                .map(IdResponse::idResponse);
    }

    @Override
    public Observable<IdResponse> remoteDefine(long dataPackageId, String remoteDefine) {
        // Legacy path only: posts a JSON body holding the remote location to
        // defines/{id}/uploadXml, with no newer endpoint to try first.
        return new RemoteUploadCommand(remoteDefine, dataPackageId).toObservable().map(IdResponse::idResponse);
    }

    @Override
    public Observable<IssueResponse> validate(final long dataPackageId) {
        // The single collection response from defines/{id}/validate is flattened, so subscribers
        // receive one emission per issue.
        return new ValidateCom().withPackageId(dataPackageId).toObservable().flatMap(res -> Observable.from(res.getData()));
    }

    @Override
    public Observable<InputStream> export(final long dataPackageId, final String associationId,
                                          ExportType exportType, boolean usePublished) {
        // Every type except XLSX_BY_DATASET tries the new API first and falls back to the legacy
        // path named by legacyFormat() when DEFINE_NOT_FOUND matches. Both commands are built
        // here, so the legacy constructor checks run even if the new call would succeed.
        if (ExportType.XLSX_BY_DATASET != exportType) {
            EntCommandWithFallBack<InputStream> command = new EntCommandWithFallBack<>(
                    new NewDefineExportCommand(dataPackageId, associationId, exportType, usePublished),
                    new LegacyExportCommand(exportType.legacyFormat(), associationId, dataPackageId),
                    DEFINE_NOT_FOUND);

            return command.toObservable();
        }

        // XLSX_BY_DATASET has no legacy counterpart, so any error from the new endpoint goes
        // straight to the caller.
        return new NewDefineExportCommand(dataPackageId, associationId, exportType, usePublished).toObservable();
    }

    @Override
    public Observable<InputStream> exportIssueReport(final long dataPackageId, final String associationId) {
        // The issue report exists only as a legacy path: defines/{id}/exportIssueReport?uuid=...
        return new LegacyExportCommand("exportIssueReport", associationId, dataPackageId).toObservable();
    }

    /**
     * Blocks the calling thread. It tries the "versions" path first and retries "history" only
     * when the error code is DATA_NOT_FOUND; any other ClientException is rethrown. RxJava's
     * single() fails unless exactly one value is emitted.
     */
    @Override
    public List<HistoryResponse> getHistory(final long dataPackageId) {
        HistoryDataResponse response;
        try {
            response = new HistoryCom("versions", dataPackageId).toObservable().toBlocking().single();
        } catch (ClientException ex) {
            if (ex.getErrorCode() != HttpErrorCode.DATA_NOT_FOUND) {
                throw ex;
            }

            response = new HistoryCom("history", dataPackageId).toObservable().toBlocking().single();
        }

        // A null parsed response yields an empty list rather than null.
        if (response != null) {
            return response.getData();
        }

        return Collections.emptyList();
    }

    /**
     * Error handler for the export, validate and history commands; logContext is passed along when
     * the JSON error body is parsed.
     */
    static class ErrorMapper extends DefaultErrorHandler {
        private String logContext = "";

        public ErrorMapper(final String logContext) {
            this.logContext = logContext;
        }

        @Override
        public ClientException handle(HttpUriRequest request, HttpResponseException ex) {
            // Every 404 is reported as NOTFOUND_DEFINES with an empty message, ahead of the
            // parent's mapping, so DEFINE_NOT_FOUND matches any 404.
            if (ex.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return new ClientException(DefineErrorCode.NOTFOUND_DEFINES, "");
            }

            return super.handle(request, ex);
        }

        /**
         * Only String bodies are inspected. For JSON, each error list is joined with commas and
         * prefixed with a space; for example errors {a:[x,y], b:[No defines exist]} gives " x,y No
         * defines exist", which maps to NOTFOUND_DEFINES. Other bodies are checked as raw text.
         */
        @Override
        protected ClientErrorCode getClientErrorCode(HttpErrorWithResponse ex) {
            if (ex.getResponse() instanceof String) {
                final StringBuilder msg = new StringBuilder();
                if (ex.getContentType() == ContentType.APPLICATION_JSON) {
                    final ErrorResponse errorResponse = HttpUtils.fromJsonResponse((String) ex.getResponse(), ErrorResponse.class, logContext);
                    if (errorResponse != null && errorResponse.getErrors() != null) {
                        for (List<String> errors : errorResponse.getErrors().values()) {
                            msg.append(" ").append(errors.stream().collect(Collectors.joining(",")));
                        }
                    }
                } else {
                    msg.append((String)ex.getResponse());
                }

                // Case-insensitive substring match, so this text anywhere in the message triggers
                // the mapping.
                if (StringUtils.containsIgnoreCase(msg.toString(), "No defines exist")) {
                    return DefineErrorCode.NOTFOUND_DEFINES;
                }
            }

            // Any other body, or a non-String one, is mapped by status code in the parent handler.
            return super.toClientErrorCode(ex.getStatusCode());
        }
    }

    /**
     * Sends {"remote": <value>} as an application/json body instead of an uploaded file.
     */
    private class RemoteUploadCommand extends LegacyUploadCommand {
        private final String remote;

        private RemoteUploadCommand(String remote, long dataPackageId) {
            super("PI_Remote_Define_Upload", UPLOAD_XML_TYPE, dataPackageId);
            this.remote = remote;
        }

        @Override
        protected HttpEntity entity() {
            String json;
            try {
                json = OBJECT_MAPPER.writeValueAsString(Collections.singletonMap("remote", remote));
            } catch (JsonProcessingException e) {
                // Serialisation failure is reported as an invalid data source, with the remote
                // value included in the message.
                throw new ClientException(ValidatorErrorCode.INVALID_DATA_SOURCE,
                    String.format("dataSource=%s is invalid", remote), e);
            }
            return new StringEntity(json, ContentType.APPLICATION_JSON);
        }
    }

    /**
     * The body comes entirely from the request's own builder; the package id is taken from the
     * request for the URL path.
     */
    private class LegacyFileUploadCommand extends LegacyUploadCommand {
        private final FileImportRequest request;

        private LegacyFileUploadCommand(String name, String uploadType, FileImportRequest request) {
            super(name, uploadType, request.dataPackageId());
            this.request = request;
        }

        @Override
        protected HttpEntity entity() {
            return request.builder()
                    .build();
        }
    }

    /**
     * Template for legacy uploads: the subclass supplies entity(), and this class posts it to
     * endpoint/defines/{id}/{uploadType}. It uses DefaultStringHandler and no ErrorMapper, so 404s
     * here are not turned into NOTFOUND_DEFINES.
     */
    private abstract class LegacyUploadCommand extends BaseHttpEntCommand<String, LegacyUploadCommand> {
        private final long dataPackageId;
        private final String uploadType;

        protected LegacyUploadCommand(String name, String uploadType, long dataPackageId) {
            super(name, DefineClientImpl.this.httpClient, new DefaultStringHandler());
            this.dataPackageId = dataPackageId;
            this.uploadType = uploadType;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // The checks run when the request is built, not in the constructor, so invalid ids
            // surface only when the command executes.
            ClientPreconditions.checkId(dataPackageId, DefineErrorCode.MISSING_PACKAGE_ID);
            ClientPreconditions.checkProvided(uploadType, "Upload type must be provided", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);

            final BaseHttpCommand.UriBuilderWrapper builder =
                    BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                            .addPath("defines")
                            .addPath(dataPackageId)
                            .addPath(uploadType);

            final HttpPost post = new HttpPost(builder.build());
            // entity() is the subclass hook, called once per built request.
            post.setEntity(entity());
            return post;
        }

        protected abstract HttpEntity entity();

        @Override
        protected LegacyUploadCommand getThis() {
            return this;
        }
    }

    /**
     * Posts to the shared defines/wizard endpoint, which has no id in the path. The package id and
     * the data source name (import-excel, import-xml or import-validation) go into the body fields
     * myDataPackageId and myDataSource, added to whatever the request's builder already holds.
     */
    private class ImportCommand extends BaseHttpEntCommand<String, ImportCommand> {
        private final String importType;
        private final ImportRequest request;

        ImportCommand(final String name, final String importType, final ImportRequest request) {
            super(name, DefineClientImpl.this.httpClient, new DefaultStringHandler());
            this.importType = importType;
            this.request = request;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            final HttpPost post = new HttpPost(BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("defines")
                    .addPath("wizard")
                    .build());
            post.setEntity(entity());
            return post;
        }

        private HttpEntity entity() {
            return request.builder()
                    .addBody("myDataPackageId", Long.toString(request.dataPackageId()))
                    .addBody("myDataSource", importType)
                    .build();
        }

        @Override
        protected ImportCommand getThis() {
            return this;
        }

        /**
         * Answers false for every exception, as DefineExportCommand also does.
         */
        @Override
        protected boolean handle(Exception ex) {
            return false;
        }
    }

    /**
     * Base for both export paths: a GET on the subclass's uri(), with the body returned as a
     * stream. ErrorMapper gives a 404 the NOTFOUND_DEFINES code that the export fallback looks
     * for.
     */
    private abstract class DefineExportCommand extends BaseHttpEntCommand<InputStream, DefineExportCommand> {
        protected DefineExportCommand() {
            super(PI_DEFINE_EXPORT, DefineClientImpl.this.httpClient, new DefaultInputStreamHandler(), new ErrorMapper(PI_DEFINE_EXPORT));
        }

        protected abstract URI uri();

        @Override
        protected HttpUriRequest createHttpRequest() {
            return new HttpGet(uri());
        }

        @Override
        protected DefineExportCommand getThis() {
            return this;
        }

        @Override
        protected boolean handle(Exception ex) {
            return false;
        }
    }

    /**
     * Arguments are validated in the constructor, so a missing id, uuid or export type throws from
     * export() or exportIssueReport() before any Observable exists.
     */
    private class LegacyExportCommand extends DefineExportCommand {
        private final String exportType;
        private final String uuid;
        private final Long packageId;

        private LegacyExportCommand(final String exportType, final String uuid, final Long packageId) {
            ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
            ClientPreconditions.checkProvided(uuid, DefineErrorCode.MISSING_UUID);
            ClientPreconditions.checkProvided(exportType, "Export type is missing", DefaultClientExceptionCode.UNKNOWN_EXCEPTION);
            this.exportType = exportType;
            this.uuid = uuid;
            this.packageId = packageId;
        }

        @Override
        protected URI uri() {
            // For example, package 7, type "exportDefine" and uuid "u1" give
            // endpoint/defines/7/exportDefine?uuid=u1.
            return BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("defines")
                    .addPath(packageId)
                    .addPath(exportType)
                    .queryParam("uuid", uuid)
                    .build();
        }

    }

    /**
     * Targets the newer API: endpoint/api/defines/{id}/export, with format, uuid, api=false,
     * usePublished and an optional option as query parameters.
     */
    private class NewDefineExportCommand extends DefineExportCommand {
        private final Long packageId;
        private final String uuid;
        private final ExportType exportType;
        private final boolean usePublished;

        private NewDefineExportCommand(final Long packageId, final String uuid,
                                       final ExportType exportType, final boolean usePublished) {
            // The id and uuid are checked here; exportType is dereferenced only later, when uri()
            // is called.
            ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
            ClientPreconditions.checkProvided(uuid, DefineErrorCode.MISSING_UUID);
            this.packageId = packageId;
            this.uuid = uuid;
            this.exportType = exportType;
            this.usePublished = usePublished;
        }

        @Override
        protected URI uri() {
            final BaseHttpCommand.UriBuilderWrapper wrapper = BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("api")
                    .addPath("defines")
                    .addPath(packageId)
                    .addPath("export")
                    .queryParam("format", exportType.format())
                    .queryParam("uuid", uuid)
                    .queryParam("api", "false")
                    .queryParam("usePublished", usePublished);
            // The option parameter is left off entirely when the export type's option is empty.
            if (!exportType.option().isEmpty()) {
                wrapper.queryParam("option", exportType.option());
            }

            return wrapper.build();
        }

    }

    /*models*/
    static class IssuesResponse extends BaseCollectionResponse<IssueResponse> {

    }

    /**
     * The package id is set by fluent withPackageId, which validates it; validate() always calls
     * that before execution.
     */
    class ValidateCom extends BaseHttpEntCommand<IssuesResponse, ValidateCom> {
        private Long packageId;

        ValidateCom withPackageId(final Long packageId) {
            this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
            return getThis();
        }

        public ValidateCom() {
            super("PI_Define_Validate",
                    DefineClientImpl.this.httpClient,
                    new DefaultJsonHandlerWithStringError<>(IssuesResponse.class),
                    new ErrorMapper("PI_Define_Validate"));
        }

        @Override
        protected ValidateCom getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Repeated here because packageId stays null if withPackageId was never called on this
            // command.
            ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
            final BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("defines")
                    .addPath(packageId)
                    .addPath("validate");
            return new HttpGet(builder.build());
        }
    }

    /**
     * Collection wrapper that DefaultJsonHandlerWithStringError parses the history JSON into;
     * getHistory unwraps it with getData().
     */
    static class HistoryDataResponse extends BaseCollectionResponse<HistoryResponse> {

    }

    /**
     * GET on defines/{id}/{path}, where getHistory passes "versions" or, on fallback, "history".
     * The id is checked at construction.
     */
    private class HistoryCom extends BaseHttpEntCommand<HistoryDataResponse, HistoryCom> {
        private final Long packageId;
        private final String path;

        private HistoryCom(String path, final Long packageId) {
            super("PI_Define_History", DefineClientImpl.this.httpClient,
                    new DefaultJsonHandlerWithStringError<>(HistoryDataResponse.class),
                    new ErrorMapper("PI_Define_History"));
            this.path = path;
            this.packageId = ClientPreconditions.checkId(packageId, DefineErrorCode.MISSING_PACKAGE_ID);
        }

        @Override
        protected HistoryCom getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            final BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("defines")
                    .addPath(packageId)
                    .addPath(path);
            return new HttpGet(builder.build());
        }
    }

    /**
     * Reuses the wizard ImportCommand with the "import-validation" data source, so the request
     * goes to defines/wizard with no legacy fallback.
     */
    @Override
    public Observable<IdResponse> createNewDefineFromMetadata(final long dataPackageId,
                                                              final Collection<String> datasets) {
        final MetadataImportRequest request = new MetadataImportRequest(dataPackageId, datasets);
        return new ImportCommand("PI_Import_Validation_Metadata", "import-validation", request)
                .toObservable()
                .map(IdResponse::idResponse);
    }

    /**
     * Posts to defines/{id}/importValidation; the automerge flag selects merging instead of
     * overwriting.
     */
    @Override
    public Observable<IdResponse> overwriteOrMergeWithMetadata(final long dataPackageId,
                                                               final Collection<String> datasets,
                                                               final boolean automerge) {
        return new ImportValidationMetadataCommand(dataPackageId, datasets, automerge)
                .toObservable()
                .map(IdResponse::idResponse);
    }

    /**
     * Note that dataPackageId is not checked here, unlike the upload and export commands.
     */
    class ImportValidationMetadataCommand extends BaseHttpEntCommand<String, ImportValidationMetadataCommand> {
        private final long dataPackageId;
        private final Collection<String> datasets;
        private final boolean automerge;

        ImportValidationMetadataCommand(long dataPackageId, Collection<String> datasets, boolean automerge) {
            super("PI_Import_Validation_Metadata", DefineClientImpl.this.httpClient, new DefaultStringHandler());
            this.dataPackageId = dataPackageId;
            this.datasets = datasets;
            this.automerge = automerge;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            final HttpPost post = new HttpPost(BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("defines")
                    .addPath(dataPackageId)
                    .addPath("importValidation")
                    .build());
            post.setEntity(buildEntity());
            return post;
        }

        /**
         * Each dataset name becomes a body key with the value "on"; automerge is added only when
         * true and is omitted, not sent as false. For example, datasets [DM, AE] with automerge
         * true give DM=on, AE=on and automerge=true.
         */
        private HttpEntity buildEntity() {
            final JsonEntityBuilder entityBuilder = new JsonEntityBuilder();
            for (String dataset : datasets) {
                entityBuilder.addBody(dataset, "on");
            }
            if (automerge) {
                entityBuilder.addBody("automerge", "true");
            }
            return entityBuilder.build();
        }

        @Override
        protected ImportValidationMetadataCommand getThis() {
            return this;
        }
    }

    @Override
    public Observable<IdResponse> acceptDefine(long dataPackageId) {
        // The string response is mapped to an IdResponse, as in the upload methods.
        return new AcceptCommand(dataPackageId)
                .toObservable()
                .map(IdResponse::idResponse);
    }

    /**
     * Posts to compare/define/accept with the package id in the JSON body rather than the path; no
     * id check is applied before sending.
     */
    private class AcceptCommand extends BaseHttpEntCommand<String, AcceptCommand> {
        private final long dataPackageId;

        AcceptCommand(final long dataPackageId) {
            super("PI_Accept_Define", DefineClientImpl.this.httpClient, new DefaultStringHandler());
            this.dataPackageId = dataPackageId;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            final HttpPost post = new HttpPost(BaseHttpCommand.UriBuilderWrapper.fromUri(DefineClientImpl.this.endpoint)
                    .addPath("compare")
                    .addPath("define")
                    .addPath("accept")
                    .build());
            post.setEntity(new JsonEntityBuilder()
                    .addBody("dataPackageId", String.valueOf(dataPackageId))
                    .build());

            return post;
        }

        @Override
        protected AcceptCommand getThis() {
            return this;
        }
    }
}
