/*
 * Immutable install settings: a data package, a config source and a clean flag. ListInfo and
 * ExportDefine extend it through the protected constructor. Jackson builds it via the nested
 * Builder's set-prefixed methods, and getEngineVersion delegates to the data package.
 */
package net.sollatro.oce.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonDeserialize(builder = InstallInfo.Builder.class)
public class InstallInfo extends BaseModel<InstallInfo> {

    private final DataPackage dataPackage;
    private final DataSource config;
    private final boolean clean;

    /**
     * Protected so subclasses can pass their share of the fields; it stores the references without
     * checks.
     */
    protected InstallInfo(DataPackage dataPackage, DataSource config, boolean clean) {
        this.dataPackage = dataPackage;
        this.config = config;
        this.clean = clean;
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public DataSource getConfig() {
        return config;
    }

    public boolean isClean() {
        return clean;
    }

    @Override
    public String getEngineVersion() {
        // Throws NullPointerException when no data package was set.
        return dataPackage.getEngineVersion();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends BaseModel.Builder<Builder, InstallInfo> {
        private DataPackage dataPackage;
        private DataSource config;
        /**
         * Primitive, so it defaults to false when unset.
         */
        private boolean clean;

        /**
         * Protected rather than private, unlike the subclasses' builders, which extend the base
         * builder instead of this one.
         */
        protected Builder() { }

        @Override
        protected Builder getThis() {
            return this;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder from(InstallInfo otherInfo) {
            // Reads config through the field directly, which gives the same value as getConfig();
            // references are shared, not copied.
            return Builder.builder()
                .setDataPackage(otherInfo.getDataPackage())
                .setConfig(otherInfo.config)
                .setClean(otherInfo.isClean());
        }

        public Builder setDataPackage(DataPackage dataPackage) {
            this.dataPackage = dataPackage;
            return getThis();
        }

        public Builder setConfig(DataSource config) {
            this.config = config;
            return getThis();
        }

        public Builder setClean(boolean clean) {
            this.clean = clean;
            return this;
        }

        @Override
        public InstallInfo build() {
            return new InstallInfo(dataPackage, config, clean);
        }

    }
}
