/*
 * A dictionary release as the server lists it, exposed through the Release interface: the JSON
 * "dictionary" field becomes the label and "isProduction" becomes the active flag, while id, name
 * and href come from the base.
 */
package net.sollatro.oce.clients.dictionary.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.sollatro.oce.clients.core.data.BaseResponse;
import net.sollatro.oce.clients.core.data.Release;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryResponse extends BaseResponse implements Release {

    /**
     * Shared instance whose fields are all null.
     */
    public static final DictionaryResponse NULL_RESPONSE = new DictionaryResponse();

    @JsonProperty("dictionary")
    private String label;

    private String version;

    @JsonProperty("isProduction")
    private Boolean active;

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Boolean getActive() {
        return active;
    }
}
