/*
 * Jackson model that gathers every top-level property of an error body into one map, from property
 * name to a list of strings. The any-setter stores each property in a HashMap, so a repeated name
 * keeps only its last value. The any-getter writes the map back out as flat top-level properties.
 */
package net.sollatro.oce.clients.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    private Map<String, List<String>> errors = new HashMap<>();

    @JsonAnyGetter
    public Map<String, List<String>> getErrors() {
        return errors;
    }

    @JsonAnySetter
    public void setErrors(String name, List<String> value) {
        errors.put(name, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
