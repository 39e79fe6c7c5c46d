/*
 * Converts a spreadsheet definition into a definition XML file and validates a definition XML for
 * a data package, using remote clients and returning RxJava observables. Both flows first get or
 * create the data package, then upload a file, poll the progress endpoint until the server task
 * completes or fails, and finally download results into local files. Each progress reading is sent
 * to the caller's listener as a process event. Polling works by throwing an internal marker
 * exception while the task runs and resubscribing after a fixed delay. Validation of a
 * designer-sourced define skips the create and upload steps and looks the package up by name
 * instead.
 */
package net.sollatro.oce.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.belvelor.core.http.BaseHttpCommand;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.datapackages.DataPackageClient;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.define.DefineClient;
import net.sollatro.oce.clients.progress.ProgressClient;
import net.sollatro.oce.clients.progress.data.ProgressResponse;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.ProcessEvent;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.ServiceExceptionCode;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.DefineConversionInfo;
import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.AbstractFileDS;
import net.sollatro.oce.model.response.ValidatorResponse;
import net.sollatro.oce.services.data.GetOrCreateResponse;
import net.sollatro.oce.utils.ContextMessageUtils;
import net.sollatro.oce.utils.DataSources;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DefineService {
  private final DataPackageService dataPackageService;
  private final DefineClient defineClient;
  private final ProgressClient progressClient;
  private final DataPackageClient dataPackageClient;
  /**
   * Milliseconds between progress checks; retryWhen in pollForProgressStatus waits this long
   * before it calls getProgress again.
   */
  private static final long PROGRESS_STATUS_CHECK_DELAY = 500L;
  private static final Logger LOG = LoggerFactory.getLogger(DefineService.class);
  /**
   * Emitted by convert once an issue report has been written; when the package has no report
   * source, convert emits 0 instead.
   */
  private static final Integer SUCCESS_SEVERITY = 1;

  public DefineService(final DataPackageService dataPackageService,
                       final DefineClient defineClient,
                       final ProgressClient progressClient,
                       final DataPackageClient dataPackageClient) {
    this.dataPackageService = dataPackageService;
    this.defineClient = defineClient;
    this.progressClient = progressClient;
    this.dataPackageClient = dataPackageClient;
  }


  /**
   * Emits one integer: 0 when inputs are missing or no report source is set, otherwise
   * SUCCESS_SEVERITY. The XML export and the issue-report export start only after the spreadsheet
   * import finishes, and the result appears only after both exports have finished.
   */
  public Observable<Integer> convert(final Long studyId,
                                     final boolean isCreate,
                                     final DefineConversionInfo defineInfo,
                                     final Listener<StateEvent<?, ?>>  listener) {
    // Missing inputs give 0 at once with no remote call, the same value as a conversion without an
    // issue report.
    if (defineInfo == null
        || defineInfo.getDataPackage() == null
        || defineInfo.getExcelFile() == null
        || defineInfo.getXmlFile() == null) {
      LOG.info("define info or data package is not provided return.");
      return Observable.just(0);
    }

    return dataPackageService.createOrUpdateDataPackage(studyId, isCreate, defineInfo.getDataPackage())
        .flatMap((packageResponse) -> {
          DataPackage dataPackage = packageResponse.getResponse().getLeft();
          DataPackageResponse response = packageResponse.getResponse().getRight();

          LOG.info("Import excel file '{}' for '{}' and package id {} and convert to XML file '{}'",
              defineInfo.getExcelFile().getAbsolutePath(),
              dataPackage.getStandard(),
              response.getId(),
              defineInfo.getXmlFile().getAbsolutePath());

          // The excel file must be a file-backed data source for this cast. Polling re-emits the
          // upload's progress id only after the server task completes, so the export below never
          // starts against an unfinished import.
          Observable<IdResponse> oUploadExcel = defineClient.uploadExcel(response.getId(),
              ((AbstractFileDS)defineInfo.getExcelFile()).getFile(), defineInfo.isUsingAdapter())
              .flatMap((idResponse) -> pollForProgressStatus(idResponse, defineInfo,
                  PROGRESS_STATUS_CHECK_DELAY, listener));

          return oUploadExcel.flatMap((idResponse) -> {
            // The export uses the progress uuid of the upload; the map writes the stream into the
            // XML file and emits null, which zip accepts and then discards.
            Observable<Void> oExportXml = defineClient.exportXml(response.getId(),
                idResponse.getUuid())
                .map((inputStream) -> {
                  writeToFile(inputStream, ((AbstractFileDS)defineInfo.getXmlFile()).getFile());
                  return null;
                });
            Observable<Integer> oExportIssueReport = Observable.just(0);
            if (defineInfo.getDataPackage().getReportSource() != null ) {
              // Unlike the XML export, the issue report is requested with a fresh random UUID.
              oExportIssueReport = defineClient.exportIssueReport(response.getId(), UUID.randomUUID().toString())
                  .map((inputStream) -> {
                    writeToFile(inputStream,
                            DataSources.toFile(defineInfo.getDataPackage().getReportSource().getDataSource()));
                    return SUCCESS_SEVERITY;
                  });
            }

            // Both exports run on the IO scheduler; zip waits for one item from each and passes on
            // only the severity.
            return Observable.zip(oExportXml.subscribeOn(Schedulers.io()),
                oExportIssueReport.subscribeOn(Schedulers.io()),
                (aVoid, severity) -> severity);
          });
        });
  }

  /**
   * Emits a ValidatorResponse holding the written report path and a server URL for the define, or
   * an empty ValidatorResponse when there is no package or report source.
   */
  public Observable<ValidatorResponse> validate(final Long studyId,
                                                final boolean isCreate,
                                                final DataPackage dataPackage,
                                                final Listener<StateEvent<?, ?>>  listener) {
    if(dataPackage == null || dataPackage.getReportSource() == null ) {
      LOG.info("define info or data package is not provided return.");
        return Observable.just(new ValidatorResponse());
    }
    // A designer-sourced define already lives on the server, so no upload or polling is done; the
    // package found by name supplies the id for validation.
    if(dataPackage.getDefineSourceType().get() == DefineSourceType.DEFINE_DESIGNER){
      return dataPackageClient.getDataPackageByName(studyId, dataPackage.getDataPackageName().get())
              .map(new Func1<DataPackageResponse, Pair<DataPackage, DataPackageResponse>>() {
                @Override
                public Pair<DataPackage, DataPackageResponse> call(DataPackageResponse dataPackageResponse) {
                  return ImmutablePair.of(dataPackage, dataPackageResponse);
                }
              })
              .flatMap(new Func1<Pair<DataPackage, DataPackageResponse>, Observable<ValidatorResponse>>() {
                @Override
                public Observable<ValidatorResponse> call(Pair<DataPackage, DataPackageResponse> pair) {
                  return new ValidatorMapper()
                          .withDataPackage(pair)
                          .call(IdResponse.idResponse(pair.getValue().getId()));
                }
              });
    }
    return dataPackageService.createOrUpdateDataPackage(studyId, isCreate, dataPackage)
      .flatMap(new Func1<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>, Observable<ValidatorResponse>>() {
          @Override
          public Observable<ValidatorResponse> call(
              GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>> packageResponse) {
            final DataPackage responseDataPackage = packageResponse.getResponse().getLeft();
            DataPackageResponse response = packageResponse.getResponse().getRight();

            LOG.info("Validate define xml '{}' package id {} and report '{}'",
              responseDataPackage.getDefine().getAbsolutePath(),
              response.getId(),
              responseDataPackage.getReportSource().getDataSource().getAbsolutePath());

            Observable<IdResponse> oUploadXml ;
            // For a remote schema only the define's path is sent; otherwise the file contents are
            // uploaded.
            if(responseDataPackage.getDefine().getSchema().isRemote()) {
              oUploadXml = defineClient.remoteDefine(response.getId(), responseDataPackage.getDefine().getAbsolutePath());
            }else{
              oUploadXml = defineClient.uploadDefine(response.getId(), DataSources.toFile(responseDataPackage.getDefine()));
            }

            oUploadXml =
              oUploadXml.flatMap(new Func1<IdResponse, Observable<IdResponse>>() {
                @Override
                public Observable<IdResponse> call(IdResponse idResponse) {
                  // The conversion info here only serves as the target of progress events: the
                  // report source fills the excel slot and the define fills the XML slot.
                  return pollForProgressStatus(idResponse,
                    DefineConversionInfo.Builder.builder()
                      .setDataPackage(responseDataPackage)
                      .setExcelFile(responseDataPackage.getReportSource().getDataSource())
                      .setXmlFile(responseDataPackage.getDefine())
                      .build(),
                    PROGRESS_STATUS_CHECK_DELAY, listener);
                }
              });

            // withId pins validation to the package id, so the IdResponse from polling acts only
            // as the trigger.
            return oUploadXml.flatMap(new ValidatorMapper().withId(response.getId()).withDataPackage(packageResponse.getResponse()));
          }
        });
  }

  public Observable<InputStream> exportDefineXml(final long packageId, final String uuid) {
    return defineClient.exportXml(packageId, uuid);
  }

  public Observable<InputStream> exportIssueReport(final long packageId, final String uuid) {
    return defineClient.exportIssueReport(packageId, uuid);
  }

  /**
   * Runs validation, collects every issue with toList so it waits for the validate stream to
   * complete, then exports the issue report into the report source file. withDataPackage must be
   * called before call, since call reads dataPackage.
   */
  class ValidatorMapper implements Func1<IdResponse, Observable<ValidatorResponse>>{
    private Pair<DataPackage, DataPackageResponse> dataPackage;
    private Long dataPackageId;

    public ValidatorMapper withDataPackage(final Pair<DataPackage, DataPackageResponse> dataPackage){
      this.dataPackage = dataPackage;
      return this;
    }

    public ValidatorMapper withId(final Long dataPackageId){
      this.dataPackageId = dataPackageId;
      return this;
    }

    @Override
    public Observable<ValidatorResponse> call(IdResponse id) {
      return defineClient.validate(getId(id))
          .toList()
          .flatMap(issues ->
              defineClient.exportIssueReport(dataPackage.getRight().getId(), UUID.randomUUID().toString()).map((inputStream) -> {
                File outFile = DataSources.toFile(dataPackage.getLeft().getReportSource().getDataSource());
                writeToFile(inputStream, outFile);
                URI reportUri = URI.create(buildReportUrl((AbstractClient) defineClient, dataPackage.getRight().getId()));
                return new ValidatorResponse(outFile.getAbsolutePath(), reportUri);
              }));
    }

    /**
     * An id set through withId wins; the designer path sets none and relies on the IdResponse
     * built from the package id.
     */
    private long getId(final IdResponse response){
      if(dataPackageId!=null){
        return dataPackageId;
      }
      return response.getId();
    }
  };

  /**
   * The defineClient must be an AbstractClient for the cast at the caller. Trailing slashes are
   * stripped so the joined path has no double slash: an endpoint ending in a slash with id 42
   * yields the endpoint followed by /defines/42.
   */
  private static String buildReportUrl(final AbstractClient client, final long id) {
    String endpoint = client.getEndpoint();
    endpoint = StringUtils.stripEnd(endpoint, "/");

    BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint)
        .addPath("defines")
        .addPath(id);

    return builder.build().toString();
  }

  /**
   * Emits the given progress id once the task reports completion without failure. A failed task
   * raises CLIException, which ends the stream with that error. A running task raises
   * ProgressWaitingException, which retryWhen turns into a timer that resubscribes getProgress.
   * Polling therefore continues for as long as the task reports neither completion nor failure.
   */
  private Observable<IdResponse> pollForProgressStatus(final IdResponse progressId,
                                                       final DefineConversionInfo info,
                                                       final long delay,
                                                       final Listener<StateEvent<?, ?>> listener) {
    return progressClient.getProgress(progressId.getUuid())
        .doOnNext(new Action1<ProgressResponse>() {
          @Override
          public void call(ProgressResponse response) {
            // Total is fixed at 100, so the current value is the reported percent.
            final ProcessEvent.Builder<DefineConversionInfo> builder =
                ProcessEvent.Builder.<DefineConversionInfo>builder()
                    .setTotal(100L)
                    .setCurrent(response.getPercent())
                    .setTarget(info)
                    .setLabel(response.getLabel());
            // A response that is both complete and failed falls through to the failure branch.
            if (isComplete(response) && !isFailed(response)) {
              LOG.info("progress uuid={} has completed. Name={}", progressId.getUuid(), response.getLabel());
              listener.listen(
                  builder
                      .setState(ProcessState.TASK_COMPLETED)
                      .build());
              return;
            }

            // The custom-adapter message is used only when the error list holds that exact text
            // and the label is not an XML file name.
            if (isFailed(response)) {
              String exceptionMsg = null;
              // there is no custom spec adapter
              if (response.getErrors().contains("Upload did not complete successfully due to an internal error")
                  && ContextMessageUtils.isNotXMLFile(response.getLabel())) {
                exceptionMsg = "Custom spec import failed because there is no custom adapter in your environment.";
              } else{
                exceptionMsg = String.format("progress uuid=%s had failed. Name=%s",
                      progressId.getUuid(),
                      getLabel(response));
              }
              throw new CLIException(ServiceExceptionCode.builder()
                  .withCode(SystemExceptions.FAILED_CLIENT_TASK)
                  .withResponse(response)
                  .withMessage(exceptionMsg)
                  .build(), exceptionMsg);
            }

            LOG.info("progress uuid={} waiting. percent={}. Name={}",
                progressId.getUuid(),
                response.getPercent(),
                response.getLabel());

            listener.listen(
                builder
                    .setState(ProcessState.TASK_PROCESSING)
                    .build());
            // Serves as a retry signal, not a real error; the processing event has already gone to
            // the listener.
            throw new ProgressWaitingException();
          }
        })
        .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
          @Override
          public Observable<?> call(Observable<? extends Throwable> observable) {
            return observable.flatMap(new Func1<Throwable, Observable<?>>() {
              @Override
              public Observable<?> call(Throwable throwable) {
                // Any other throwable, including the CLIException from the failure branch, is
                // passed on as an error and stops the retries.
                if (throwable instanceof ProgressWaitingException) {
                  return Observable.timer(delay, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
              }
            });
          }
        })
        .map(new Func1<ProgressResponse, IdResponse>() {
          @Override
          public IdResponse call(ProgressResponse response) {
            // Returns the original progress id, so later steps keep the upload's uuid whatever the
            // response holds.
            return progressId;
          }
        });
  }

  /**
   * Marker exception recognised only by the retryWhen handler in pollForProgressStatus.
   */
  private class ProgressWaitingException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * A null response is never complete; a null flag counts as false.
   */
  private static boolean isComplete(final ProgressResponse response) {
    return response != null && toBool(response.getIsComplete());
  }

  /**
   * A null response counts as failed, while a null flag counts as not failed.
   */
  private static boolean isFailed(final ProgressResponse response) {
    return response == null || toBool(response.getIsFailed());
  }

  private static String getLabel(final ProgressResponse response) {
    return (response == null) ? "empty" : response.getLabel();
  }

  private static boolean toBool(final Boolean val) {
    return (val == null) ? false : val;
  }

  /**
   * Copies the whole stream into the file, overwriting it; the output stream is closed here, the
   * input stream is not. An IOException is rethrown as CLIException with FAILED_OUTPUT_FILE and
   * the file's path.
   */
  public static void writeToFile(final InputStream in, final File outFile) {
    try (OutputStream out = new FileOutputStream(outFile)) {
      IOUtils.copy(in, out);
    } catch (IOException e) {
      throw new CLIException(SystemExceptions.FAILED_OUTPUT_FILE,
        String.format("Field to write file='%s'", outFile.getAbsolutePath()), e);
    }
  }

}
