/*
 * Holds a project's center, sponsor, treatment and indication on top of the fields inherited from
 * ConfigResponse, as a Jackson-bound bean with plain getters and setters.
 */
package net.sollatro.oce.clients.projects.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.sollatro.oce.clients.core.data.ConfigResponse;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * JSON properties with no matching field are skipped instead of failing deserialization, so extra
 * keys from the service are tolerated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResponse extends ConfigResponse {

    private String center;

    private String sponsor;

    private String treatment;

    private String indication;

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public String getIndication() {
        return indication;
    }

    public void setIndication(String indication) {
        this.indication = indication;
    }

    @Override
    public String toString() {
        // The text is built by reflection over the object's fields, so new fields appear in it
        // without changes here.
        return ToStringBuilder.reflectionToString(this);
    }
}
