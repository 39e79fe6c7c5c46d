/*
 * Maps job status strings to constants for Jackson: fromValue reads them case-insensitively and
 * toValue writes the stored form back.
 */
package net.sollatro.oce.clients.validator.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum JobStatus {
    COMPLETE("Complete"),
    FAILED("Failed"),
    PENDING("Pending"),
    IN_PROGRESS("InProgress"),
    SKIPPED("Skipped"),
    UNKNOWN("Unknown");

    private static final Logger LOG = LoggerFactory.getLogger(JobStatus.class);

    String value;

    JobStatus(String value) {
        this.value = value;
    }

    @JsonCreator
    public static JobStatus fromValue(String value) {
        for (JobStatus status : JobStatus.values()) {
            if (status.value.equalsIgnoreCase(value)) {
                return status;
            }
        }
        LOG.warn("Job status value '{}' is not defined. Return UNKNOWN", value);
        return UNKNOWN;
    }

    @JsonValue
    public String toValue() {
        return value;
    }
}
