/*
 * Jackson-bound reply that carries only a job status, converted through JobStatus.fromValue; any
 * other JSON properties are ignored.
 */
package net.sollatro.oce.clients.validator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobStatusResponse {

    JobStatus status;

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }
}
