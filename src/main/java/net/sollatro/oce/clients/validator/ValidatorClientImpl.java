/*
 * Client for a remote validation service that submits data packages for validation, polls job and
 * upload status, uploads data file references and downloads Excel validation reports. Each public
 * method creates one inner command, fills its fields through chained with-methods and returns the
 * Rx Observable that the base command produces for its HTTP exchange. Each command's
 * createHttpRequest checks its required fields and then builds a URL under the shared endpoint:
 * POST data-packages/{id}/validate with a JSON body, GET jobs/{id}, GET
 * data-packages/{id}/reports/excel, POST data-packages/{id}/upload as a url-encoded form, and GET
 * uploads/{key}. The commands are non-static inner classes, so they read the enclosing client's
 * httpClient and endpoint. The results and upload commands wrap their response handlers so that
 * HTTP 403 becomes a ClientException before the wrapped handler is used.
 */
package net.sollatro.oce.clients.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultHandler;
import net.belvelor.core.http.DefaultInputStreamHandler;
import net.belvelor.core.http.DefaultJsonHandler;
import net.belvelor.core.http.DefaultJsonHandlerWithStringError;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;
import net.sollatro.oce.clients.validator.data.DataSource;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.clients.validator.data.JobStatus;
import net.sollatro.oce.clients.validator.data.JobStatusResponse;
import net.sollatro.oce.clients.validator.data.Options;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.clients.validator.data.UploadStatus;
import net.sollatro.oce.clients.validator.exception.ValidatorErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Validator web services client.
 * <p/>
 * Submits data packages for validation, uploads data and retrieves job status, upload status and validation
 * reports from the remote endpoint.
 *
 * @see HttpClient
 */
public class ValidatorClientImpl extends AbstractClient implements ValidatorClient {
    /**
     * Static logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(ValidatorClientImpl.class);

    /**
     * One Jackson mapper shared by every ValidatorEntCommand. It serializes the DataSource into
     * the JSON body of the validate request.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Public, mutable and static. Each ResultsEntCommand reads its current value when it is
     * constructed and hands it to ResponseInputStreamHandler. It is separate from the filterId
     * argument of getResults, which goes into the query string.
     */
    public static long filterId = 0L;

    /**
     * Constructs Validator client instance.
     *
     * @param httpClient instance of {@link HttpClient} used to execute the requests against the remote services.
     * @param endpoint   server URL that the request paths are appended to.
     * @see HttpClient
     */
    public ValidatorClientImpl(HttpClient httpClient, String endpoint) {
        // AbstractClient keeps httpClient and endpoint. The inner commands read them as
        // ValidatorClientImpl.this.httpClient and ValidatorClientImpl.this.endpoint.
        super(httpClient, endpoint);
    }

    /**
     * A call to submit data for validation from the provided data source.
     * Data source can be comprised of one or more files.  ie {@link DataSource}
     * The returned job id can later be used with {@link #getJobStatus(long)}.
     *
     * @param packageId    id of the data package to validate
     * @param ds           Data source to use
     * @param comment      User input comment to associate with this validation job
     * @param defineSource define source type
     * @return Observable wrapper for the job id.
     * @see #submit(long, String, String, Charset, DefineSourceType)
     * @see Observable
     */
    @Override
    public Observable<IdResponse> submit(final long packageId, DataSource ds, String comment, DefineSourceType defineSource) {
        // withPackageId checks the id at once. The data source is only checked later, when
        // createHttpRequest runs validate. No encoding is set here, so the request carries no
        // encoding query parameter.
        return new ValidatorEntCommand()
                .withPackageId(packageId)
                .withDataSource(ds)
                .withComment(comment)
                .withDefineSource(defineSource)
                .toObservable();
    }

    /**
     * A call to submit data for validation from a remote data source.
     * The returned job id can later be used with {@link #getJobStatus(long)}.
     *
     * @param packageId    id of the data package to validate
     * @param remoteDs     Remote data source to use
     * @param comment      User input comment to associate with this validation job
     * @param encoding     Encoding type
     * @param defineSource define source type
     * @return Observable wrapper for the job id.
     * @see #submit(long, DataSource, String, DefineSourceType)
     * @see Observable
     */
    @Override
    public Observable<IdResponse> submit(long packageId, String remoteDs, String comment, Charset encoding,
                                         DefineSourceType defineSource) {
        // The remote string is wrapped by DataSource.toRemote. A null encoding leaves the encoding
        // query parameter out.
        return new ValidatorEntCommand()
                .withPackageId(packageId)
                .withRemoteDs(remoteDs)
                .withEncoding(encoding)
                .withComment(comment)
                .withDefineSource(defineSource)
                .toObservable();
    }

    /**
     * The job id goes through checkId while the command is built. The parsed JobStatusResponse is
     * then mapped down to its status.
     */
    @Override
    public Observable<JobStatus> getJobStatus(final long jobId) {
        return new JobStatusEntCommand()
                .withJobId(jobId)
                .toObservable()
                .map(new Func1<JobStatusResponse, JobStatus>() {
                    @Override
                    public JobStatus call(JobStatusResponse jobStatusResponse) {
                        // A null parsed response becomes a ClientException with JOB_STATUS_ERROR,
                        // and the message carries the id, e.g. "Failed to get job status for job
                        // id 42".
                        if (jobStatusResponse == null) {
                            throw new ClientException(
                                    ValidatorErrorCode.JOB_STATUS_ERROR,
                                    String.format("Failed to get job status for job id %d", jobId)
                            );
                        }
                        return jobStatusResponse.getStatus();
                    }
                });
    }

    /**
     * Returns the raw report stream. The filterId argument becomes the filterId query parameter,
     * and a null opt falls back to DEFAULT_OPTIONS.
     */
    @Override
    public Observable<InputStream> getResults(long packageId, long filterId, Options opt) {
        return new ResultsEntCommand()
                .withPackageId(packageId)
                .withFilterId(filterId)
                .withOptions(opt)
                .toObservable();
    }

    /**
     * Uploads the given data file to the data package as a url-encoded form post.
     */
    @Override
    public Observable<UploadDataResponse> upload(long projectId, long studyId, long packageId,
                                                 String fileName,
                                                 Charset encoding,
                                                 String comment,
                                                 DefineSourceType defineSource) {
        // Unlike submit, these with-methods store values without checks. All required-field checks
        // run in UploadEntCommand.validate when the request is created, so the order of the calls
        // here does not matter.
        return new UploadEntCommand()
                .withDataFile(fileName)
                .withPackageId(packageId)
                .withProjectId(projectId)
                .withStudyId(studyId)
                .withEncoding(encoding)
                .withComment(comment)
                .withDefineSource(defineSource)
                .toObservable();
    }

    /**
     * A missing key is only reported when the request is created, not while the command is built.
     */
    @Override
    public Observable<UploadStatus> getUploadStatus(final String uploadKey) {
        return new UploadStatusEntCommand()
                .withUploadKey(uploadKey)
                .toObservable();
    }

    /**
     * Builds the validation POST. DefaultJsonHandlerWithStringError parses the reply into an
     * IdResponse that carries the new job id.
     */
    class ValidatorEntCommand extends BaseHttpEntCommand<IdResponse, ValidatorEntCommand> {
        private Long packageId;
        private DataSource ds;
        private String comment;
        /**
         * NO_DEFINE stays unless withDefineSource is called. Its getId() becomes the defineSource
         * query parameter.
         */
        private DefineSourceType defineSource = DefineSourceType.NO_DEFINE;
        private Charset encoding;

        @Override
        protected ValidatorEntCommand getThis() {
            return this;
        }

        ValidatorEntCommand withPackageId(Long packageId) {
            // Stores whatever checkId returns, so a bad id fails here with MISSING_PACKAGE_ID,
            // before any request is built.
            this.packageId = ClientPreconditions.checkId(packageId, ValidatorErrorCode.MISSING_PACKAGE_ID);

            return getThis();
        }

        ValidatorEntCommand withRemoteDs(String remoteDs) {
            // withRemoteDs and withDataSource both assign ds, so the last call wins.
            this.ds = DataSource.toRemote(remoteDs);

            return getThis();
        }

        ValidatorEntCommand withDataSource(DataSource ds) {
            this.ds = ds;

            return getThis();
        }

        ValidatorEntCommand withComment(String comment) {
            this.comment = comment;

            return getThis();
        }

        ValidatorEntCommand withEncoding(Charset encoding) {
            this.encoding = encoding;

            return getThis();
        }

        ValidatorEntCommand withDefineSource(DefineSourceType defineSource) {
            this.defineSource = defineSource;

            return getThis();
        }

        ValidatorEntCommand() {
            // The command name is passed to the base command together with the enclosing client's
            // HTTP client.
            super("PI-Validate", ValidatorClientImpl.this.httpClient,
                    new DefaultJsonHandlerWithStringError<>(IdResponse.class));
        }

        /**
         * Requires a package id and a data source that isValidDs accepts. The error message names
         * the package, e.g. "Data source is null or empty for packageId=7".
         */
        void validate() {
            ClientPreconditions.checkProvided(packageId, "Package id must be provided", ValidatorErrorCode.MISSING_PACKAGE_ID);
            ClientPreconditions.checkArgument(isValidDs(ds),
                    String.format("Data source is null or empty for packageId=%d", packageId), ValidatorErrorCode.MISSING_DATA_SOURCE);
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // validate must run first, because the builder below calls packageId.toString() and
            // ds.isCleanup(), which need both fields set.
            validate();

            // Example: for package 7 the result is endpoint +
            // /data-packages/7/validate?cleanup=<ds.isCleanup()>&defineSource=<defineSource id>.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(ValidatorClientImpl.this.endpoint)
                    .addPath("data-packages")
                    .addPath(packageId.toString())
                    .addPath("validate")
                    .queryParam("cleanup", ds.isCleanup())
                    .queryParam("defineSource", defineSource.getId());

            try {
                // A null or blank comment sends no comment parameter. A 255-character comment
                // passes; a 256-character one throws INVALID_CLIENT_LENGTH before the request is
                // built.
                if (StringUtils.isNotBlank(comment)) {
                    builder = builder.queryParam("comment", comment);

                    ClientPreconditions.checkArgument(comment.length() <= ValidatorClientUtils.MAX_COMMENT_LENGTH,
                            ValidatorErrorCode.INVALID_CLIENT_LENGTH);
                }

                // A null encoding omits the parameter. Otherwise Charset.toString supplies the
                // charset name, e.g. UTF-8.
                if (encoding != null) {
                    builder = builder.queryParam("encoding", encoding.toString());
                }

                HttpPost request = new HttpPost(builder.build());

                // The whole DataSource goes as a JSON body, so its paths or remote reference
                // travel in the body rather than in the URL.
                StringEntity body = new StringEntity(OBJECT_MAPPER.writeValueAsString(ds), ContentType.APPLICATION_JSON);

                request.setEntity(body);

                return request;
            } catch (JsonProcessingException e) {
                throw new ClientException(ValidatorErrorCode.INVALID_DATA_SOURCE,
                        String.format("dataSource=%s is invalid", String.valueOf(ds)), e);
            }
        }
    }

    /**
     * GETs jobs/{jobId} and parses the reply into a JobStatusResponse.
     */
    class JobStatusEntCommand extends BaseHttpEntCommand<JobStatusResponse, JobStatusEntCommand> {
        private Long jobId;

        JobStatusEntCommand() {
            super("PI_JobStatus", ValidatorClientImpl.this.httpClient, new DefaultJsonHandler(JobStatusResponse.class));
        }

        JobStatusEntCommand withJobId(Long jobId) {
            this.jobId = ClientPreconditions.checkId(jobId, ValidatorErrorCode.MISSING_JOB_ID);

            return getThis();
        }

        @Override
        protected JobStatusEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Checks the id again, because createHttpRequest can run on a command whose withJobId
            // was never called.
            ClientPreconditions.checkProvided(jobId, "Job id must be provided", ValidatorErrorCode.MISSING_JOB_ID);

            return new HttpGet(
                    BaseHttpCommand.UriBuilderWrapper.fromUri(ValidatorClientImpl.this.endpoint)
                            .addPath("jobs")
                            .addPath(jobId)
                            .build()
            );
        }
    }

    /**
     * Options built with the builder's defaults, shared by every results command that gets no
     * options.
     */
    private static final Options DEFAULT_OPTIONS = Options.builder().build();

    /**
     * GETs the Excel validation report of a package and yields the response body as an
     * InputStream.
     */
    class ResultsEntCommand extends BaseHttpEntCommand<InputStream, ResultsEntCommand> {
        private Long packageId;

        /**
         * A primitive long, so it is 0 if withFilterId is never called, and filterId=0 is still
         * sent.
         */
        private long filterId;

        private Options opt = DEFAULT_OPTIONS;

        ResultsEntCommand() {
            // The stream handler is wrapped so that 403 is reported specially. The value passed is
            // the static ValidatorClientImpl.filterId, not this command's field, which is still 0
            // at this point.
            super(
                    "PI_Results",
                    ValidatorClientImpl.this.httpClient,
                    new ResponseInputStreamHandler(new DefaultInputStreamHandler(), ValidatorClientImpl.filterId)
            );
        }

        ResultsEntCommand withPackageId(Long packageId) {
            this.packageId = ClientPreconditions.checkId(packageId, ValidatorErrorCode.MISSING_PACKAGE_ID);

            return getThis();
        }

        ResultsEntCommand withFilterId(Long filterId) {
            // The Long argument is unboxed into the long field, so a null argument throws
            // NullPointerException.
            this.filterId = filterId;

            return getThis();
        }

        ResultsEntCommand withOptions(Options opt) {
            // A null argument restores the defaults rather than leaving opt null, so
            // createHttpRequest can call opt.getCutoff() safely.
            this.opt = (opt == null) ? DEFAULT_OPTIONS : opt;

            return getThis();
        }

        @Override
        protected ResultsEntCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            ClientPreconditions.checkProvided(packageId, "Package id must be provided", ValidatorErrorCode.MISSING_PACKAGE_ID);

            // Example: package 7 with filter 3 gives endpoint +
            // /data-packages/7/reports/excel?filterId=3.
            BaseHttpCommand.UriBuilderWrapper bld = BaseHttpCommand.UriBuilderWrapper.fromUri(ValidatorClientImpl.this.endpoint)
                    .addPath("data-packages")
                    .addPath(packageId)
                    .addPath("reports/excel")
                    .queryParam("filterId", filterId);

            // cutoff is sent only when it is positive. A cutoff of 10 adds cutoff=10, while 0 or a
            // negative value is left out.
            if (opt.getCutoff() > 0) {
                bld.queryParam("cutoff", opt.getCutoff());
            }

            return new HttpGet(bld.build());
        }

        @Override
        protected boolean handle(Exception ex) {
            return false;
        }
    }

    /**
     * Wraps another InputStream handler. It intercepts only HTTP 403 in handleResponse, and every
     * other call and status goes straight to the wrapped handler.
     */
    private static class ResponseInputStreamHandler implements DefaultHandler<InputStream> {
        private final DefaultHandler<InputStream> handler;

        private long filterId;

        ResponseInputStreamHandler(DefaultHandler<InputStream> handler, long filterId) {
            this.handler = handler;

            this.filterId = filterId;
        }

        @Override
        public InputStream handleResponse(
                HttpResponse response) throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // On 403 the body is consumed first, which with Apache HttpClient lets the connection
            // be released. It then throws FORBIDDEN_ERROR. Every other status, errors included, is
            // left to the wrapped handler.
            if (statusCode == HttpStatus.SC_FORBIDDEN) {
                EntityUtils.consume(response.getEntity());

                throw new ClientException(
                        HttpErrorCode.FORBIDDEN_ERROR,
                        "Your API key does not have the permissions required"
                );
            }

            return this.handler.handleResponse(response);
        }

        @Override
        public int getResponseCode() {
            return handler.getResponseCode();
        }

        @Override
        public InputStream getResponseObject() {
            return handler.getResponseObject();
        }

        @Override
        public ContentType getContentType() {
            return handler.getContentType();
        }

        @Override
        public void setContext(String logContext) {
            handler.setContext(logContext);
        }
    }

    /**
     * POSTs a url-encoded form naming the uploaded file to data-packages/{id}/upload. The reply is
     * parsed into an UploadDataResponse through UploadJsonHandler.
     */
    class UploadEntCommand extends BaseHttpEntCommand<UploadDataResponse, UploadEntCommand> {
        private Long projectId;
        private Long studyId;
        private Long packageId;
        private String dataFile;
        private String comment;
        private Charset encoding;
        /**
         * NO_DEFINE unless withDefineSource is called. Its id is always sent as the define-source
         * form value.
         */
        private DefineSourceType defineSource = DefineSourceType.NO_DEFINE;

        @Override
        protected UploadEntCommand getThis() {
            return this;
        }

        public UploadEntCommand withProjectId(Long projectId) {
            this.projectId = projectId;

            return getThis();
        }

        public UploadEntCommand withStudyId(Long studyId) {
            this.studyId = studyId;

            return getThis();
        }

        public UploadEntCommand withPackageId(Long packageId) {
            this.packageId = packageId;

            return getThis();
        }

        public UploadEntCommand withDataFile(String dataFile) {
            this.dataFile = dataFile;

            return getThis();
        }

        public UploadEntCommand withComment(String comment) {
            this.comment = comment;

            return getThis();
        }

        public UploadEntCommand withEncoding(Charset encoding) {
            this.encoding = encoding;

            return getThis();
        }

        public UploadEntCommand withDefineSource(DefineSourceType defineSource) {
            this.defineSource = defineSource;

            return getThis();
        }

        UploadEntCommand() {
            super("PI-Upload", ValidatorClientImpl.this.httpClient,
                    new UploadJsonHandler(
                            new DefaultJsonHandlerWithStringError<>(UploadDataResponse.class)
                    )
            );
        }

        /**
         * Checks run in order: package, project, study, data file, then comment length, and the
         * first failure is thrown. StringUtils.length(null) is 0, so a null comment passes, 255
         * characters pass and 256 fail.
         */
        void validate() {
            ClientPreconditions.checkProvided(packageId, "Package id must be provided", ValidatorErrorCode.MISSING_PACKAGE_ID);

            ClientPreconditions.checkProvided(projectId, "Project id must be provided", ValidatorErrorCode.MISSING_PROJECT_ID);

            ClientPreconditions.checkProvided(studyId, "Study id must be provided", ValidatorErrorCode.MISSING_STUDY_ID);

            ClientPreconditions.checkProvided(dataFile,
                    String.format("Data source is null or empty for packageId=%d", packageId), ValidatorErrorCode.MISSING_DATA_SOURCE);

            ClientPreconditions.checkArgument(StringUtils.length(comment) <= ValidatorClientUtils.MAX_COMMENT_LENGTH,
                    ValidatorErrorCode.INVALID_CLIENT_LENGTH);
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // validate must come first, because the builder and toInputForm call toString() on
            // packageId, projectId and studyId.
            validate();

            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(ValidatorClientImpl.this.endpoint)
                    .addPath("data-packages")
                    .addPath(packageId.toString())
                    .addPath("upload");

            HttpPost request = new HttpPost(builder.build());

            // The form itself is always encoded as UTF-8. The encoding field only travels as a
            // form value.
            request.setEntity(
                    new UrlEncodedFormEntity(toInputForm(encoding), Consts.UTF_8)
            );

            return request;
        }

        /**
         * The parameter shadows the field of the same name; createHttpRequest passes the field.
         * Example: project 1, study 2, package 7, file f.csv and ISO-8859-1 give project.id=1,
         * study.id=2, dataPackage.id=7, aspera-file=f.csv, define-source=<id> and
         * dataPackageValidation.encoding=ISO-8859-1.
         */
        List<BasicNameValuePair> toInputForm(Charset encoding) {
            List<BasicNameValuePair> form = new ArrayList<>();

            form.add(new BasicNameValuePair("project.id", projectId.toString()));
            form.add(new BasicNameValuePair("study.id", studyId.toString()));
            form.add(new BasicNameValuePair("dataPackage.id", packageId.toString()));
            form.add(new BasicNameValuePair("aspera-file", dataFile));

            form.add(new BasicNameValuePair("define-source", String.valueOf(defineSource.getId())));

            if (encoding != null) {
                form.add(new BasicNameValuePair("dataPackageValidation.encoding", encoding.toString()));
            }

            // A blank comment is left out of the form entirely, as with the validate command's
            // query parameter.
            if (StringUtils.isNotBlank(comment)) {
                form.add(new BasicNameValuePair("dataPackageValidation.comment", comment));
            }

            return form;
        }
    }

    /**
     * Decorates the JSON upload handler in the same way ResponseInputStreamHandler decorates the
     * stream handler, but with its own 403 message.
     */
    private static class UploadJsonHandler implements DefaultHandler<UploadDataResponse> {
        private final DefaultJsonHandlerWithStringError<UploadDataResponse> handler;

        UploadJsonHandler(DefaultJsonHandlerWithStringError<UploadDataResponse> handler) {
            this.handler = handler;
        }

        @Override
        public UploadDataResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // A 403 from the upload endpoint is reported as the package no longer being editable.
            // The body is consumed before throwing.
            if (statusCode == HttpStatus.SC_FORBIDDEN) {
                EntityUtils.consume(response.getEntity());

                throw new ClientException(
                        HttpErrorCode.FORBIDDEN_ERROR,
                        "The data package you are trying to use is no longer editable."
                );
            }

            return handler.handleResponse(response);
        }

        @Override
        public int getResponseCode() {
            return handler.getResponseCode();
        }

        @Override
        public UploadDataResponse getResponseObject() {
            return handler.getResponseObject();
        }

        @Override
        public ContentType getContentType() {
            return handler.getContentType();
        }

        @Override
        public void setContext(String logContext) {
            handler.setContext(logContext);
        }
    }

    /**
     * GETs uploads/{uploadKey} and parses the reply into an UploadStatus.
     */
    class UploadStatusEntCommand extends BaseHttpEntCommand<UploadStatus, UploadStatusEntCommand> {
        private String uploadKey;

        @Override
        protected UploadStatusEntCommand getThis() {
            return this;
        }

        public UploadStatusEntCommand withUploadKey(String uploadKey) {
            this.uploadKey = uploadKey;

            return getThis();
        }

        UploadStatusEntCommand() {
            super("PI-UploadStatus", ValidatorClientImpl.this.httpClient,
                    new DefaultJsonHandler(UploadStatus.class));
        }

        /**
         * A missing key fails with MISSING_UPLOAD_KEY, and only when createHttpRequest runs.
         */
        void validate() {
            ClientPreconditions.checkProvided(uploadKey, "Upload key must be provided", ValidatorErrorCode.MISSING_UPLOAD_KEY);
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            validate();

            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(ValidatorClientImpl.this.endpoint)
                    .addPath("uploads")
                    .addPath(uploadKey);

            return new HttpGet(builder.build());
        }

        @Override
        protected boolean handle(Exception ex) {
            // Answers true for every exception, the opposite of ResultsEntCommand.
            return true;
        }
    }

    /**
     * A source is valid if it is non-null and has either a non-empty path list or a non-blank
     * remote. Example: an empty path list with remote " " is rejected, while one path with a null
     * remote is accepted.
     */
    private static boolean isValidDs(DataSource ds) {
        return ds != null &&
                ((ds.getPaths() != null && !ds.getPaths().isEmpty()) || StringUtils.isNotBlank(ds.getRemote()));
    }
}
