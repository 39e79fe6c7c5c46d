/*
 * An immutable event that carries a standard, a version and a filter, created through the nested
 * Builder. The static factories preset Parser.UNKNOWN_VALUE in some fields, and isUnknown and
 * isCustom classify the event by which fields Parser treats as unknown.
 */
package net.belvelor.core.model;

import net.belvelor.core.events.Event;
import net.belvelor.core.utils.config.Parser;

public class ConfigEvent implements Event {
    private final String standard;
    private final String version;
    private final String filter;

    private ConfigEvent(Builder builder) {
        standard = builder.standard;
        version = builder.version;
        filter = builder.filter;
    }

    public String getStandard() {
        return standard;
    }

    public String getVersion() {
        return version;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * True only when Parser.isUnknown accepts all three fields.
     */
    public boolean isUnknown() {
        return Parser.isUnknown(standard) && Parser.isUnknown(version) && Parser.isUnknown(filter);
    }

    /**
     * Custom means the standard is known while both version and filter are unknown.
     */
    public boolean isCustom() {
        return !Parser.isUnknown(standard) && Parser.isUnknown(version) && Parser.isUnknown(filter);
    }

    /**
     * Fields left unset stay null, and build passes them on as they are, with no checks.
     */
    public static class Builder {
        private String standard;
        private String version;
        private String filter;

        public Builder withStandard(String standard){
            this.standard = standard;
            return this;
        }

        public Builder withVersion(String version){
            this.version = version;
            return this;
        }

        public Builder withFilter(String filter){
            this.filter = filter;
            return this;
        }

        public ConfigEvent build() {
            return new ConfigEvent(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder rather than an event, so callers can override a field before calling
     * build.
     */
    public static Builder unknown() {
        return new Builder()
                .withFilter(Parser.UNKNOWN_VALUE)
                .withStandard(Parser.UNKNOWN_VALUE)
                .withVersion(Parser.UNKNOWN_VALUE);
    }

    public static Builder custom(String standard) {
        return new Builder()
                .withFilter(Parser.UNKNOWN_VALUE)
                .withStandard(standard)
                .withVersion(Parser.UNKNOWN_VALUE);
    }
}
