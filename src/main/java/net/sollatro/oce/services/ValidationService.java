/*
 * Drives a data package through server-side validation and turns the finished job into a report.
 * submit creates or updates the package, checks define history for designer-sourced defines,
 * resolves the engine name and the source encoding, and then starts a job in one of three ways
 * depending on the source schema. Each resulting job id is polled through pollForJobStatus until
 * it reaches a final state, while the issue filter is fetched in parallel. The two results are
 * zipped and handed to getResults, which returns a report URL or writes the report file. Progress
 * goes to the listener during polling and around report generation.
 */
package net.sollatro.oce.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.model.EngineDescriptor;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.define.DefineClient;
import net.sollatro.oce.clients.define.data.HistoryResponse;
import net.sollatro.oce.clients.define.exception.DefineErrorCode;
import net.sollatro.oce.clients.filters.IssueFiltersClient;
import net.sollatro.oce.clients.filters.data.FilterResponse;
import net.sollatro.oce.clients.studies.data.StudyResponse;
import net.sollatro.oce.clients.validator.ValidatorClient;
import net.sollatro.oce.clients.validator.ValidatorClientUtils;
import net.sollatro.oce.clients.validator.data.DataSource;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.clients.validator.data.JobStatus;
import net.sollatro.oce.clients.validator.data.Options;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.ProcessEvent;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.MultiSource;
import net.sollatro.oce.model.datasource.Schema;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.response.ValidatorResponse;
import net.sollatro.oce.services.data.GetOrCreateResponse;
import net.sollatro.oce.utils.Constants;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.ProcessUtils;
import net.sollatro.oce.utils.RemoteUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * High level interface to validate a data package. At a high level, it does the following steps.
 *
 * get always existing study/project
 * create a new data package with the correct engine version
 * if the data package is not 'remote' such as files or aspera or define files. Then upload
 * Then poll for the job, since it's not finished
 * Finally, you can generate the report (cutoff && filter), which will return a binary stream, which needs to be written
 * out to the file system.
 */
public class ValidationService {

    // == Constants ==
    private static final Logger LOG = LoggerFactory.getLogger(ValidationService.class);

    private final DataPackageService dataPackageService;
    private final ValidatorClient validatorClient;
    private final IssueFiltersClient issueFiltersClient;
    /**
     * Used only on the ASPERA branch, to transfer files and to report the transfer session status
     * while polling.
     */
    private final AsperaService asperaService;
    /**
     * Only consulted for designer-sourced defines, to confirm that the package already has define
     * history before any job is started.
     */
    private final DefineClient defineClient;


    // == Ctor ==
    public ValidationService(final DataPackageService dataPackageService,
                             final ValidatorClient validatorClient,
                             final IssueFiltersClient issueFiltersClient,
                             final AsperaService asperaService,
                             final DefineClient defineClient) {
        this.dataPackageService = dataPackageService;
        this.validatorClient = validatorClient;
        this.issueFiltersClient = issueFiltersClient;
        this.asperaService = asperaService;
        this.defineClient = defineClient;
    }

    /**
     * Builds an IdGetter that re-emits the given id unchanged. It is used where the polled id is
     * already the id the next step needs, unlike the upload poll, which looks up a job id after
     * completion.
     */
    private static IdGetter echoId(final IdResponse response) {
        return new IdGetter() {
            @Override
            public Observable<IdResponse> get() {
                return Observable.just(response);
            }
        };
    }

    /**
     * We will submit the given data package to the server.
     * Once we submit a package to the server. we should report out to status of job
     * in this threads.
     *
     * @param study - to create our package to
     * @param dataPackage - the data package to submit
     * @param listener - listener to report status
     * @param engines - known engines by id, used to resolve the engine version
     */
    public Observable<ValidatorResponse> submit(final GetOrCreateResponse<StudyResponse> study,
                                                final DataPackage dataPackage,
                                                final Listener<StateEvent<?, ?>> listener,
                                                final Map<Integer, EngineDescriptor> engines) {
        // A null package or source short-circuits to an empty ValidatorResponse without contacting
        // the server.
        if (dataPackage == null || dataPackage.getSource() == null) {
            LOG.info("data package is not provided return Integer.MAX_VALUE");
            return Observable.just(new ValidatorResponse());
        }

        // 1) Create/Update the data package
        return dataPackageService
                .createOrUpdateDataPackage(study.getResponse().getId(), study.isCreated(), dataPackage)

                        // 2) Submit and poll the server for the status
                .flatMap(new Func1<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>, Observable<ValidatorResponse>>() {
                    @Override
                    public Observable<ValidatorResponse> call(final GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>> packageResponse) {
                        // The right side of the pair carries the server id used by every later
                        // call. The left side is the package as returned from create or update,
                        // and it drives the engine, standard and filter lookups.
                        final DataPackageResponse response = packageResponse.getResponse().getRight();
                        final DataPackage responseDataPackage = packageResponse.getResponse().getLeft();

                        // 3) UPLOAD
                        LOG.info("Submit for '{}' and package id {}", dataPackage.getStandard(), response.getId());

                        DefineSourceType defineSourceType = dataPackage.getDefineSourceType().get();

                        // Designer-sourced defines must already exist on the server. An empty
                        // history throws inside this flatMap, so the returned stream fails with
                        // NOTFOUND_DEFINES before any upload or submission happens.
                        if (DefineSourceType.DEFINE_DESIGNER == defineSourceType ||
                                DefineSourceType.DEFINE_DESIGNER_PUBLISHED == defineSourceType) {
                            List<HistoryResponse> defineHistory = defineClient.getHistory(response.getId());
                            if (defineHistory.isEmpty()) {
                                throw new ClientException(DefineErrorCode.NOTFOUND_DEFINES, String.format("No defines found for package id %d", response.getId()));
                            }
                        }

                        // An explicitly set engine version wins over the one resolved from the
                        // response. Java evaluates both arguments, so engineVersionFromResponse
                        // runs even when the package already carries a version.
                        final String engine = ObjectUtils.defaultIfNull(
                                dataPackage.getEngineVersion(),
                                engineVersionFromResponse(response, responseDataPackage, engines));
                        Charset encoding = null;

                        // Encoding only applies to NMPA engines; without a given encoding, NMPA engines use UTF-8.
                        if (dataPackage.getOutput() != null && dataPackage.getOutput().getEncoding() != null) {
                            encoding = dataPackage.getOutput().getEncoding().get();

                            if (StringUtils.isBlank(engine) || !engine.contains("NMPA")) {
                                encoding = null;
                                LOG.warn("--source.encoding ignored for the selected engine: {}. Encodings can only be specified for {}.",
                                        engine, Constants.AGENCIES_WITH_CUSTOM_ENCODINGS.toString());
                            }
                        } else {
                            if (StringUtils.isNotBlank(engine) && engine.contains("NMPA")) {
                                encoding = StandardCharsets.UTF_8;
                            }
                        }

                        final Observable<IdResponse> oJobId;

                        // FILE and REMOTE sources are submitted as a list of paths plus the
                        // source's cleanup flag, without the resolved encoding.
                        if (dataPackage.getSource().getSchema() == Schema.FILE || dataPackage.getSource().getSchema() == Schema.REMOTE) {

                            final DataSource ds = new DataSource(toPaths(dataPackage), dataPackage.getSource().isCleanup());

                            // Submit the package with its source paths
                            oJobId = validatorClient
                                    .submit(
                                            response.getId(),
                                            ds,
                                            dataPackage.getComment().get(),
                                            dataPackage.getDefineSourceType().get());

                        } else if (dataPackage.getSource().getSchema() == Schema.ASPERA) {

                            // Chains three stages. The upload call registers the data and returns
                            // transfer details, asperaService moves the files, and then two polls
                            // run in sequence: first on the transfer session every 100 ms, then on
                            // the server-side upload status every 1000 ms.
                            oJobId = validatorClient
                                    .upload(
                                            study.getParentId(),
                                            study.getResponse().getId(),
                                            response.getId(),
                                            dataPackage.getSource().getAbsolutePath(),
                                            encoding,
                                            dataPackage.getComment().get(),
                                            defineSourceType)
                                    .flatMap(new Func1<UploadDataResponse, Observable<IdResponse>>() {
                                        @Override
                                        public Observable<IdResponse> call(final UploadDataResponse uploadResponse) {
                                            return asperaService
                                                    .transfer(
                                                            response.getId(),
                                                            dataPackage,
                                                            uploadResponse,
                                                            listener).flatMap(new Func1<IdResponse, Observable<IdResponse>>() {
                                                        @Override
                                                        public Observable<IdResponse> call(final IdResponse idResponse) {
                                                            return pollForJobStatus(
                                                                    idResponse,
                                                                    dataPackage,
                                                                    100L,
                                                                    listener,
                                                                    new JobStatusGetter() {
                                                                        @Override
                                                                        public Observable<JobStatus> get() {
                                                                            return asperaService.getSessionStatus(idResponse);
                                                                        }
                                                                    },
                                                                    echoId(idResponse));
                                                        }
                                                    })
                                                    // Wait for upload to complete
                                                    .flatMap(new Func1<IdResponse, Observable<IdResponse>>() {
                                                        @Override
                                                        public Observable<IdResponse> call(final IdResponse idResponse) {
                                                            // Once the upload status reports completion, the id
                                                            // is fetched again from the same upload uuid through
                                                            // UPLOAD_TO_JOB. The id passed downstream is
                                                            // therefore the validation job's id, not the
                                                            // upload's.
                                                            return pollForJobStatus(
                                                                    idResponse,
                                                                    dataPackage,
                                                                    1000L,
                                                                    listener,
                                                                    new JobStatusGetter() {
                                                                        @Override
                                                                        public Observable<JobStatus> get() {
                                                                            return validatorClient
                                                                                    .getUploadStatus(idResponse.getUuid())
                                                                                    .map(ValidatorClientUtils.UPLOAD_STATUS);
                                                                        }
                                                                    },
                                                                    new IdGetter() {
                                                                        @Override
                                                                        public Observable<IdResponse> get() {
                                                                            return validatorClient
                                                                                    .getUploadStatus(idResponse.getUuid())
                                                                                    .map(ValidatorClientUtils.UPLOAD_TO_JOB);
                                                                        }
                                                                    }
                                                            );
                                                        }
                                                    })
                                                    ;
                                        }
                                    });
                        } else {
                            // Any other schema is submitted as one string of paths joined by ';',
                            // so two sources a and b are sent as "a;b", together with the resolved
                            // encoding.
                            oJobId = validatorClient.submit(
                                    response.getId(),
                                    toPaths(dataPackage).stream().collect(Collectors.joining(";")),
                                    dataPackage.getComment().get(),
                                    encoding,
                                    dataPackage.getDefineSourceType().get());
                        }

                        // Every branch converges here: the job id it yields is polled on the job
                        // status every 1000 ms until it is COMPLETE or SKIPPED. On the ASPERA
                        // branch this is the third poll, after the transfer and upload polls.
                        final Observable<IdResponse> oPostJobCreated = oJobId.flatMap(new Func1<IdResponse, Observable<IdResponse>>() {
                            @Override
                            public Observable<IdResponse> call(final IdResponse idResponse) {
                                return pollForJobStatus(
                                        idResponse,
                                        dataPackage,
                                        1000L,
                                        listener,
                                        new JobStatusGetter() {
                                            @Override
                                            public Observable<JobStatus> get() {
                                                return validatorClient.getJobStatus(idResponse.getId());
                                            }
                                        },
                                        echoId(idResponse));
                            }
                        });

                        // Looked up from the returned package's standard family and standard
                        // filter. Any failure is replaced by an empty FilterResponse, so
                        // validation continues without a filter instead of failing.
                        final Observable<FilterResponse> oFilterId = issueFiltersClient.getIssueFilterIdByStandard(
                                responseDataPackage.getStandard().get().getFamily().getValue(),
                                responseDataPackage.getStandardFilter().get().getValue())
                                .onErrorReturn(new Func1<Throwable, FilterResponse>() {
                                    @Override
                                    public FilterResponse call(final Throwable e) {
                                        LOG.info("No issue filter was found on Enterprise. If running against 5.0 or later, this is expected, and the ECLI can safely continue without an issue filter.");
                                        return new FilterResponse();
                                    }
                                });

                        final DataSourceInfo info = dataPackage.getReportSource();
                        // The job poll and the filter lookup are subscribed on io threads and
                        // zipped, so the filter query overlaps with job polling. zip emits one
                        // ResultInput once both have emitted and fails if the job poll fails.
                        return Observable
                                .zip(oPostJobCreated.subscribeOn(Schedulers.io()),
                                        oFilterId.subscribeOn(Schedulers.io()),
                                        new Func2<IdResponse, FilterResponse, ResultInput>() {
                                            @Override
                                            public ResultInput call(final IdResponse jobId, final FilterResponse filterResponse) {
                                                // A missing filter id becomes 0; for example, the
                                                // empty FilterResponse from the fallback above
                                                // yields filterId 0.
                                                long filterId = filterResponse.getId() == null ? 0L : filterResponse.getId();
                                                return new ResultInput(jobId.getId(), filterId);
                                            }
                                        })
                                // 5) Get the results
                                .flatMap(new Func1<ResultInput, Observable<ValidatorResponse>>() {
                                    @Override
                                    public Observable<ValidatorResponse> call(final ResultInput resultInput) {
                                        // Reports step 1 of 2 before the report is requested; the
                                        // label uses only the file name of the report target, not
                                        // its full path.
                                        listener.listen(ProcessEvent.Builder.<DataPackage>builder()
                                                .setTarget(dataPackage)
                                                .setState(ProcessState.TASK_PROCESSING)
                                                .setTotal(2L).setCurrent(1L)
                                                .setLabel(ProcessUtils.toLabel(
                                                        "Generating Report",
                                                        FilenameUtils.getName(info.getDataSource().getAbsolutePath())))
                                                .build());
                                        // The report is requested by the data package id from the
                                        // create or update response, together with the zipped
                                        // filter id; step 2 of 2 is reported once a response
                                        // arrives.
                                        return getResults(resultInput.filterId, dataPackage, response.getId())
                                                .doOnNext(new Action1<ValidatorResponse>() {
                                                    @Override
                                                    public void call(final ValidatorResponse response) {
                                                        listener.listen(ProcessEvent.Builder.<DataPackage>builder()
                                                                .setTarget(dataPackage)
                                                                .setState(ProcessState.TASK_COMPLETED)
                                                                .setTotal(2L).setCurrent(2L)
                                                                .setLabel(ProcessUtils.toLabel(
                                                                        "Analyzing Report",
                                                                        FilenameUtils.getName(info.getDataSource().getAbsolutePath())))
                                                                .build());
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    private String getExpectedEncoding(final String encoding) {
        switch (encoding) {
            case "EUC-CN":
                return "GB2312";
            case "MS936":
            case "CP936":
                return "GBK";
            case "BIG5":
                return "Big5";
            default:
                return encoding;
        }
    }

    /**
     * Bundles the two zipped results so that the report step receives the job and filter ids as
     * one value.
     */
    class ResultInput {
        long jobId;
        long filterId;

        ResultInput(final long jobId, final long filterId) {
            this.jobId = jobId;
            this.filterId = filterId;
        }
    }

    /**
     * The report URL is always built from the client endpoint and the package id. For URL format
     * it is returned without downloading anything; otherwise the report is fetched with the
     * configured cutoff, written to the report source file, and returned with both the file path
     * and the URL.
     */
    public Observable<ValidatorResponse> getResults(final long filterId, final DataPackage dataPackage, final long id) {
        final URI reportUri = URI.create(buildReportUrl(validatorClient, id));
        if (dataPackage.getReportSource().getFormat().get() == FormatType.URL) {
            return Observable.just(new ValidatorResponse(reportUri));
        }
        final Options opt = Options.builder().setCutoff(dataPackage.getReportSource().getCutoff()).build();
        return validatorClient
                .getResults(id, filterId, opt)
                .map(inputStream -> {
                    writeReportToFileSystem(inputStream, dataPackage);
                    return new ValidatorResponse(dataPackage.getReportSource().getDataSource().getAbsolutePath(), reportUri);
                });
    }

    private static void writeReportToFileSystem(final InputStream inputStream,
                                                final DataPackage dataPackage) {
        // The server stream and the file stream are both closed by the try-with-resources, even if
        // copying fails. With no open options given, an existing file at the report path is
        // truncated and overwritten. IOException is rethrown unchecked so it can travel as an
        // error through the Rx map.
        try (final InputStream in = inputStream;
             final OutputStream out = Files.newOutputStream(DataSources.toFile(dataPackage.getReportSource()).toPath())) {
            IOUtils.copy(in, out);
        } catch (final IOException ex) {
            throw new UncheckedIOException("Failed to write report to the file system.", ex);
        }
    }

    private static String engineVersionFromResponse(final DataPackageResponse response,
                                                    final DataPackage responseDataPackage,
                                                    final
                                                    Map<Integer, EngineDescriptor> engines) {
        // The engine id comes from the response when present, or else from the package's engine
        // version id. With neither, the package's engine uuid is returned as the engine string.
        // With an id and a map, the id is narrowed to int for the lookup, so id 12 reads
        // engines.get(12); with no map the result is null.
        Long id = response.getEngineId() != null ? response.getEngineId() : responseDataPackage.getEngineVersionId().getId();
        if (id == null) {
            return responseDataPackage.getEngineVersionId().getUuid();
        }
        if (engines != null) {
            return engines.get(id.intValue()).getName();
        }
        return null;
    }

    /**
     * Polls a status source until it reaches a final state and then emits whatever idGetter
     * supplies. COMPLETE and SKIPPED pass through, FAILED ends the stream with a CLIException, and
     * any other status triggers a retry after delay ms. statusGetter.get() is called once, and
     * each retry resubscribes to the observable it returned.
     */
    private Observable<IdResponse> pollForJobStatus(final IdResponse jobId,
                                                    final DataPackage dataPackage,
                                                    final long delay,
                                                    final Listener<StateEvent<?, ?>> listener,
                                                    final JobStatusGetter statusGetter,
                                                    final IdGetter idGetter) {
        return statusGetter
                .get()
                .doOnNext(new Action1<JobStatus>() {
                    @Override
                    public void call(final JobStatus status) {
                        // Current is fixed at 1 and total is the source count, so every polling
                        // event shows progress as 1 of count.
                        final ProcessEvent.Builder<DataPackage> builder = ProcessEvent.Builder.<DataPackage>builder()
                                .setLabel(String.format("%s - job=%s", dataPackage.getSource().getAbsolutePath(), jobId.toString()))
                                .setCurrent(1L)
                                .setTotal(dataPackage.getSource().getCount())
                                .setTarget(dataPackage);

                        switch (status) {
                            case COMPLETE:
                                listener.listen(builder.setState(ProcessState.TASK_COMPLETED).build());
                                return;
                            case FAILED:
                                // FAILED is not retried: retryWhen below passes the CLIException
                                // on as an error, ending the whole submit chain.
                                throw new CLIException(SystemExceptions.FAILED_CLIENT_TASK,
                                        String.format("job=%s had failed", jobId));
                            case SKIPPED:
                                LOG.info("job={} was skipped", jobId);
                                return;
                            default:
                                listener.listen(builder.setState(ProcessState.TASK_PROCESSING).build());
                                // Throwing here drives the polling loop. The marker exception is
                                // caught by retryWhen and turned into a delay followed by a
                                // resubscription, after a processing event has been reported.
                                throw new UnknownJobStatusException();
                        }
                    }
                })
                // Poll again after the delay while the job is still running
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(final Observable<? extends Throwable> observable) {
                        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                            @Override
                            public Observable<?> call(final Throwable throwable) {
                                // Only the marker exception leads to waiting and retrying. There
                                // is no retry limit, so a job that stays in a non-final status is
                                // polled indefinitely at the given delay.
                                if (throwable instanceof UnknownJobStatusException) {
                                    return Observable.timer(delay, TimeUnit.MILLISECONDS);
                                }
                                return Observable.error(throwable);
                            }
                        });
                    }
                }).flatMap(new Func1<JobStatus, Observable<IdResponse>>() {
                    @Override
                    public Observable<IdResponse> call(final JobStatus jobStatus) {
                        // The status value itself is dropped; the emitted id comes entirely from
                        // idGetter, either the echoed id or a freshly fetched job id.
                        return idGetter.get();
                    }
                });
    }

    /**
     * Only an AbstractClient exposes an endpoint; any other object yields an empty base. Trailing
     * slashes are stripped first, so the data-packages segment, the id and the reports segment
     * follow the endpoint without a doubled separator.
     */
    private static String buildReportUrl(final Object client, final long id) {
        final String endpoint;
        if (client instanceof AbstractClient) {
            endpoint = ((AbstractClient) client).getEndpoint();
        } else {
            endpoint = "";
        }
        final String stripped = StringUtils.stripEnd(endpoint, "/");
        final BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(stripped)
                .addPath("data-packages")
                .addPath(id)
                .addPath("reports");
        return builder.build().toString();
    }

    private static List<String> toPaths(final DataPackage dataPackage) {
        final List<String> paths = new ArrayList<>();
        // A MULTI_SOURCE package with more than one source expands to one normalized path per
        // source. Any other multi-count source contributes its absolute path unnormalized, and a
        // single source contributes its normalized remote path.
        if (dataPackage.getSource().getCount() > 1) {
            if (dataPackage.getSource().getSchema() == Schema.MULTI_SOURCE) {
                paths.addAll(((MultiSource) dataPackage.getSource())
                        .getSources()
                        .stream()
                        .map(RemoteUtils::normalizeRemotePath)
                        .collect(Collectors.toList()));
            } else {
                paths.add(dataPackage.getSource().getAbsolutePath());
            }
        } else {
            paths.addAll(Collections.singletonList(RemoteUtils.normalizeRemotePath(dataPackage.getSource())));
        }
        // A define with a remote schema is appended last; for example, two sources plus a remote
        // define yield three paths. A local define adds nothing here.
        if (dataPackage.getDefine() != null && dataPackage.getDefine().getSchema().isRemote()) {
            paths.add(dataPackage.getDefine().getAbsolutePath());
        }
        return paths;
    }

    /**
     * Supplies the id emitted once polling reaches a final state.
     */
    private interface IdGetter {
        Observable<IdResponse> get();
    }

    /**
     * Supplies the status stream that pollForJobStatus subscribes to and resubscribes to on each
     * retry.
     */
    private interface JobStatusGetter {
        Observable<JobStatus> get();
    }


    /**
     * Marker for a non-final status. retryWhen always turns it into a timer, so it never reaches
     * subscribers.
     */
    private class UnknownJobStatusException extends RuntimeException {

        private static final long serialVersionUID = 1L;
    }

}
