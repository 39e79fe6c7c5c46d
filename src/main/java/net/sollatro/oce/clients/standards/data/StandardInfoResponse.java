/*
 * Carries one standard entry as bound by Jackson, ignoring unknown JSON properties. It serves
 * Release through getLabel, getVersion and getActive. The id, name and href come from BaseResponse
 * and are included in toString.
 */
package net.sollatro.oce.clients.standards.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import net.sollatro.oce.clients.core.data.BaseResponse;
import net.sollatro.oce.clients.core.data.Release;
import net.sollatro.oce.clients.core.data.support.JsonModifiedDateDeserializer;
import net.sollatro.oce.clients.core.data.support.JsonModifiedDateSerializer;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardInfoResponse extends BaseResponse implements Release {

    /**
     * The JSON key "standard" fills label, which StandardClientImpl matches against the requested
     * aliases.
     */
    @JsonProperty(value = "standard")
    private String label;

    private String version;

    private String publisher;

    /**
     * There is no setter. With Jackson's default settings, the public getter makes the property
     * visible, so the private field is still filled from JSON.
     */
    private Long publishedSnapshotId;

    /**
     * The JSON key "isProduction" fills active. Because it is a Boolean, it stays null when the
     * key is absent.
     */
    @JsonProperty(value = "isProduction")
    private Boolean active;

    /**
     * Reading and writing of this date goes through the JsonModifiedDate deserializer and
     * serializer rather than Jackson's default date handling.
     */
    @JsonDeserialize(using = JsonModifiedDateDeserializer.class)
    @JsonSerialize(using = JsonModifiedDateSerializer.class)
    private Date modificationDate;

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    @Override
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Long getPublishedSnapshotId() {
        return publishedSnapshotId;
    }

    @Override
    public String toString() {
        // Fields are listed explicitly, so publishedSnapshotId and any new field appear only if
        // they are appended here.
        return new ToStringBuilder(this)
                .append("label", label)
                .append("version", version)
                .append("publisher", publisher)
                .append("active", active)
                .append("modificationDate", modificationDate)
                .append("id", getId())
                .append("name", getName())
                .append("href", getHref())
                .build();
    }
}
