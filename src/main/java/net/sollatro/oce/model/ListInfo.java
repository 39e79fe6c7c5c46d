/*
 * Listing settings that extend InstallInfo with an output source, passing the data package, config
 * and clean flag up to the parent. Construction runs through the nested Builder, which Jackson
 * also uses via set-prefixed methods. The builder holds its own copies of the parent's fields
 * because it extends the base builder, not InstallInfo's.
 */
package net.sollatro.oce.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.support.DataSourceDeserializer;

@JsonDeserialize(builder = ListInfo.Builder.class)
public class ListInfo extends InstallInfo {

    private final DataSource output;

    private ListInfo(DataPackage dataPackage, DataSource output, DataSource config, boolean clean) {
        super(dataPackage, config, clean);
        this.output = output;
    }

    public DataSource getOutput() {
        return output;
    }

    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends BaseModel.Builder<Builder, ListInfo> {
        private DataPackage dataPackage;
        private DataSource config;
        private boolean clean;

        /**
         * Only output gets DataSourceDeserializer; Jackson maps config by its default rules.
         */
        @JsonDeserialize(using = DataSourceDeserializer.class)
        private DataSource output;

        private Builder() { }

        @Override
        protected Builder getThis() {
            return this;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder setDataPackage(DataPackage dataPackage) {
            this.dataPackage = dataPackage;
            return getThis();
        }

        public Builder setConfig(DataSource config) {
            this.config = config;
            return this;
        }

        public Builder setClean(boolean clean) {
            this.clean = clean;
            return this;
        }

        /**
         * Copies every field by reference, including clean, so the copy shares the same data
         * package and sources.
         */
        public static Builder from(ListInfo otherInfo) {
            return Builder.builder()
                    .setDataPackage(otherInfo.getDataPackage())
                    .setConfig(otherInfo.getConfig())
                    .setOutput(otherInfo.getOutput())
                    .setClean(otherInfo.isClean());
        }

        public Builder setOutput(DataSource output) {
            this.output = output;
            return getThis();
        }

        @Override
        public ListInfo build() {
            // Output is passed second; the constructor keeps it and hands the other three values
            // to InstallInfo.
            return new ListInfo(dataPackage, output, config, clean);
        }

    }

}
