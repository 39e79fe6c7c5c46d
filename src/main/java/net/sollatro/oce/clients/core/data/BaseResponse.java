/*
 * Root of the Jackson-mapped response types, holding the id, name and href every subclass
 * inherits; href has only a getter, so it is filled from JSON through its field.
 */
package net.sollatro.oce.clients.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseResponse {

    private Long id;

    private String name;

    private String href;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }
}
