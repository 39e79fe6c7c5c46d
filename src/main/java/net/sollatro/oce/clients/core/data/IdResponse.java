/*
 * Carries the identifier a server call returns, either a numeric id or a uuid string; unknown JSON
 * fields are dropped.
 */
package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IdResponse {

    private Long id;

    private String uuid;

    /**
     * Builds a response with only the uuid set, leaving id null.
     */
    public static IdResponse idResponse(String uuid) {
        IdResponse response = new IdResponse();
        response.setUuid(uuid);
        return response;
    }

    /**
     * Builds a response with only the numeric id set, leaving uuid null.
     */
    public static IdResponse idResponse(Long id) {
        IdResponse response = new IdResponse();
        response.setId(id);
        return response;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Prints both fields, including nulls, through commons-lang ToStringBuilder.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("uuid", uuid)
                .build();
    }
}
