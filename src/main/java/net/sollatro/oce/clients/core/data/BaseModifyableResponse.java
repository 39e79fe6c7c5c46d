/*
 * Abstract Jackson-mapped response that adds a modification date to the described base; unknown
 * JSON properties are ignored.
 */
package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import net.sollatro.oce.clients.core.data.support.JsonModifiedDateDeserializer;
import net.sollatro.oce.clients.core.data.support.JsonModifiedDateSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseModifyableResponse extends DescribableResponse {

    /**
     * Read and written with the project's modified-date serializer and deserializer rather than
     * Jackson's default Date handling.
     */
    @JsonDeserialize(using = JsonModifiedDateDeserializer.class)
    @JsonSerialize(using = JsonModifiedDateSerializer.class)
    private Date modificationDate;

    public Date getModificationDate() {
        return modificationDate;
    }
}
