/*
 * A study as the server returns it: a configured object plus the project it belongs to, given as a
 * string.
 */
package net.sollatro.oce.clients.studies.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.sollatro.oce.clients.core.data.ConfigResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StudyResponse extends ConfigResponse {

    private String project;

    public String getProject() {
        return project;
    }
}
