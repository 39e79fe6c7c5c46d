/*
 * A mutable description of an engine that Jackson fills from JSON. The expiration date is read
 * through EngineExpirationDateDeserializer, so it accepts several text forms. Each setter returns
 * this, so calls can be chained.
 */
package net.belvelor.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDateTime;
import java.util.List;

import net.belvelor.core.model.support.EngineExpirationDateDeserializer;

/**
 * Without this, a JSON property with no matching field would make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EngineDescriptor {
    /**
     * A primitive, so when the JSON has no id it stays zero.
     */
    private int id;
    private String name;
    private String version;
    private String agency;
    private String info;
    /**
     * Stays null rather than empty when the JSON has no standards, so callers must check for null.
     */
    private List<String> standards = null;
    /**
     * Accepts an ISO date (read as the start of that day), an ISO local date-time, or a count of
     * epoch seconds read in UTC.
     */
    @JsonDeserialize(using = EngineExpirationDateDeserializer.class)
    private LocalDateTime expirationDate;

    public int getId() {
        return id;
    }

    public EngineDescriptor setId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public EngineDescriptor setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public EngineDescriptor setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getAgency() {
        return agency;
    }

    public EngineDescriptor setAgency(String agency) {
        this.agency = agency;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public EngineDescriptor setInfo(String info) {
        this.info = info;
        return this;
    }

    public List<String> getStandards() {
        return standards;
    }

    public EngineDescriptor setStandards(List<String> standards) {
        this.standards = standards;
        return this;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public EngineDescriptor setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }
}
