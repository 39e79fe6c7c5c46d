/*
 * Status of an upload: the job id it produced, whether it was redeemed and the job status;
 * redeemed is primitive, so it reads false when absent.
 */
package net.sollatro.oce.clients.validator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadStatus {

    private Long jobId;

    private boolean redeemed;

    private JobStatus status;

    public Long getJobId() {
        return jobId;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public JobStatus getStatus() {
        return status;
    }
}
