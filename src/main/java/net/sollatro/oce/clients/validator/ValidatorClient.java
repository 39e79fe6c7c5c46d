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

/**
 * Validator service client. Every call is an Observable that carries either the result or a
 * ClientException.
 */
public interface ValidatorClient {

    /**
     * @param packageId data package identifier
     * @param dataSource data source to validate
     * @param comment comment of the validation
     * @param defineSource type of define source
     *
     * @return validation task identifier
     */
    Observable<IdResponse> submit(long packageId, DataSource dataSource, String comment, DefineSourceType defineSource);

    /**
     * @param packageId data package identifier
     * @param remoteDs remote paths of the data sets

     * @return validation task identifier
     */
    Observable<IdResponse> submit(long packageId, String remoteDs, String comment, Charset encoding, DefineSourceType defineSource);

    /**
     * @param taskId validation task identifier
     *
     * @return validation status
     */
    Observable<JobStatus> getJobStatus(long taskId);

    /**
     * @param uploadKey upload identifier
     *
     * @return upload status
     */
    Observable<UploadStatus> getUploadStatus(String uploadKey);

    /**
     * @param packageId data package identifier
     * @param filterId issue filter identifier
     * @param options that describes titles for output columns
     *
     * @return stream with results to save
     */
    Observable<InputStream> getResults(long packageId, long filterId, Options options);

    Observable<UploadDataResponse> upload(long projectId, long studyId, long packageId, String fileName,
                                          Charset encoding, String comment, DefineSourceType defineSource);
}
