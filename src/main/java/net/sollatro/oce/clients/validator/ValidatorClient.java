package net.sollatro.oce.clients.validator;

import java.io.InputStream;
import java.nio.charset.Charset;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.validator.data.DataSource;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.clients.validator.data.JobStatus;
import net.sollatro.oce.clients.validator.data.Options;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.clients.validator.data.UploadStatus;

import rx.Observable;

public interface ValidatorClient {

    /**
     * @param projectId user project identifier
     * @param uploadId data source to validate
     * @param datasetName name to bind file with
     * @param sourceType type of define source
     *
     * @return validation task identifier
     */
    Observable<IdResponse> submit(long projectId, DataSource uploadId, String datasetName, DefineSourceType sourceType);

    /**
     * @param projectId user project identifier
     * @param datasetName name to bind to content dataset

     * @return validation task identifier
     */
    Observable<IdResponse> submit(long projectId, String datasetName, String content, Charset encoding, DefineSourceType defineSourceType);

    /**
     * @param taskId validation task identifier
     *
     * @return validation status
     */
    Observable<JobStatus> getJobStatus(long taskId);

    /**
     * @param validationId validation task identifier
     *
     * @return upload status
     */
    Observable<UploadStatus> getUploadStatus(String validationId);

    /**
     * @param configId configuration identifier
     * @param taskId validation task identifier
     * @param options that describes titles for output columns
     *
     * @return stream with results to save
     */
    Observable<InputStream> getResults(long configId, long taskId, Options options);

    Observable<UploadDataResponse> upload(long projectId,long submissionId, long studyId, String name,
                                          Charset encoding, String content, DefineSourceType sourceType);
}
