/*
 * Export settings that reuse InstallInfo's data package and config and add an output source and an
 * export type. The clean flag is fixed to false in the constructor. Construction runs through the
 * nested Builder, which Jackson uses with set-prefixed methods; it extends the base builder
 * directly rather than InstallInfo's builder, so it keeps its own copies of the shared fields.
 */
package net.sollatro.oce.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import net.sollatro.oce.clients.define.data.ExportType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.support.DataSourceDeserializer;

@JsonDeserialize(builder = ExportDefine.Builder.class)
public class ExportDefine extends InstallInfo {

    private final DataSource output;
    private final ExportType exportType;

    private ExportDefine(DataPackage dataPackage, DataSource output, DataSource config, ExportType exportType) {
        // Passing false here is why isClean() is always false for exports.
        super(dataPackage, config, false);
        this.output = output;
        this.exportType = exportType;
    }

    public DataSource getOutput() {
        return output;
    }

    public ExportType exportType() { return exportType; }

    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends BaseModel.Builder<Builder, ExportDefine> {
        private DataPackage dataPackage;
        /**
         * Unlike output, config has no custom deserializer here, so Jackson maps it by its default
         * rules.
         */
        private DataSource config;

        @JsonDeserialize(using = DataSourceDeserializer.class)
        private DataSource output;

        private ExportType exportType;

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

        /**
         * Copies references only; no clean flag is carried because ExportDefine always has it
         * false.
         */
        public static Builder from(ExportDefine otherInfo) {
            return Builder.builder()
                    .setDataPackage(otherInfo.getDataPackage())
                    .setConfig(otherInfo.getConfig())
                    .setOutput(otherInfo.getOutput())
                    .setExportType(otherInfo.exportType());
        }

        public Builder setOutput(DataSource output) {
            this.output = output;
            return getThis();
        }

        public Builder setExportType(ExportType type) {
            this.exportType = type;
            return getThis();
        }

        @Override
        public ExportDefine build() {
            // Argument order differs from field declaration order: output comes before config.
            return new ExportDefine(dataPackage, output, config, exportType);
        }

    }

}
