/*
 * Holds a data package and config, kept by the InstallInfo parent, plus an output data source,
 * built through a fluent Builder that Jackson also uses for deserialization. JSON fields map to
 * the builder's set-prefixed methods, and build() passes the collected values to the private
 * constructor. from() copies an existing instance's three values into a fresh builder so it can be
 * modified.
 */
package net.sollatro.oce.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.support.DataSourceDeserializer;

@JsonDeserialize(builder = ExportDefine.Builder.class)
public class ExportDefine extends InstallInfo {

    private final DataSource output;

    /**
     * Passes false as the third InstallInfo argument for every instance, and no builder setter can
     * change it.
     */
    private ExportDefine(DataPackage dataPackage, DataSource output, DataSource config) {
        super(dataPackage, config, false);
        this.output = output;
    }

    public DataSource getOutput() {
        return output;
    }

    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends BaseModel.Builder<ExportDefine.Builder, ExportDefine> {

        private DataPackage dataPackage;
        private DataSource config;
        /**
         * Jackson merges this field annotation with setOutput, so the JSON output property is read
         * with DataSourceDeserializer. The dataPackage and config properties use default
         * deserialization.
         */
        @JsonDeserialize(using = DataSourceDeserializer.class)
        private DataSource output;

        private Builder() {
        }


        @Override
        protected Builder getThis() {
            return this;
        }


        public static ExportDefine.Builder builder() {
            return new ExportDefine.Builder();
        }


        public ExportDefine.Builder setDataPackage(DataPackage dataPackage) {
            this.dataPackage = dataPackage;
            return getThis();
        }

        public ExportDefine.Builder setConfig(DataSource config) {
            this.config = config;
            return this;
        }

        public static ExportDefine.Builder from(ExportDefine otherInfo) {
            return ExportDefine.Builder.builder()
                    .setDataPackage(otherInfo.getDataPackage())
                    .setConfig(otherInfo.getConfig())
                    .setOutput(otherInfo.getOutput())
                    ;
        }


        public ExportDefine.Builder setOutput(DataSource output) {
            this.output = output;
            return getThis();
        }


        @Override
        public ExportDefine build() {
            return new ExportDefine(dataPackage, output, config);
        }
    }
}
