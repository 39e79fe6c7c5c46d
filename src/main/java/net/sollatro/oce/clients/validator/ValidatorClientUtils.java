/*
 * Static helpers that read fields out of upload responses, derive an upload key and a job status
 * from them, and expose two Rx mapping functions built on these helpers.
 */
package net.sollatro.oce.clients.validator;

import java.util.Set;
import java.util.stream.Collectors;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.validator.data.JobStatus;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.clients.validator.data.UploadStatus;

import org.apache.commons.io.FilenameUtils;

import rx.functions.Func1;

public final class ValidatorClientUtils {
    private ValidatorClientUtils() {
    }

    /**
     * Upper limit on comment length, checked by both the validate and upload commands.
     */
    final static int MAX_COMMENT_LENGTH = 255;

    /**
     * Only the first path is read; any others are ignored.
     */
    public static String getSource(UploadDataResponse response) {
        if (response == null || response.getPaths() == null || response.getPaths().isEmpty()) {
            return null;
        }

        return response.getPaths().get(0).getSource();
    }

    public static String getDestination(UploadDataResponse response) {
        if (response == null || response.getPaths() == null || response.getPaths().isEmpty()) {
            return null;
        }

        return response.getPaths().get(0).getDestination();
    }

    /**
     * A null path counts as the empty destination. With destinations a/b/f1.csv and a/b/f1.csv the
     * key is a/b, while a/b/f1.csv and a/b/f2.csv give null.
     */
    public static String getUploadKey(UploadDataResponse response) {
        if (response == null || response.getPaths() == null || response.getPaths().isEmpty()) {
            return null;
        }

        Set<String> keys = response.getPaths().stream()
                .map(input -> (input == null) ? "" : input.getDestination())
                .collect(Collectors.toSet());

        // All paths must share a single destination to yield one upload key
        if (keys.size() > 1) {
            return null;
        }

        return FilenameUtils.getPathNoEndSeparator(keys.iterator().next());
    }

    public static JobStatus getUploadStatus(UploadStatus response) {
        // UNKNOWN is returned for a null response, a missing job id, or an upload not yet
        // redeemed.
        if (response == null || response.getJobId() == null || !response.isRedeemed()) {
            return JobStatus.UNKNOWN;
        }

        return response.getStatus();
    }

    /**
     * Rx mapping form of getUploadStatus.
     */
    public static Func1<UploadStatus, JobStatus> UPLOAD_STATUS = new Func1<UploadStatus, JobStatus>() {
        public JobStatus call(UploadStatus uploadStatus) {
            return getUploadStatus(uploadStatus);
        }
    };

    /**
     * uploadStatus must be non-null here. Its job id is copied as is, even when it is null.
     */
    public static Func1<UploadStatus, IdResponse> UPLOAD_TO_JOB = new Func1<UploadStatus, IdResponse>() {
        public IdResponse call(UploadStatus uploadStatus) {
            IdResponse id = new IdResponse();

            id.setId(uploadStatus.getJobId());

            return id;
        }
    };
}
