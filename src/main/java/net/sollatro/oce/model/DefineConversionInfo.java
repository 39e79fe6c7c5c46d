/*
 * Immutable settings for a define conversion: a data package, Excel and XML sources, and an
 * adapter flag. Instances come only from the nested Builder, which Jackson also uses when
 * deserialising, calling its set-prefixed methods for each JSON property before build(). The
 * engine version is delegated to the data package.
 */
package net.sollatro.oce.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.support.DataSourceDeserializer;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonDeserialize(builder = DefineConversionInfo.Builder.class)
public class DefineConversionInfo extends BaseModel<DefineConversionInfo> {

    private final DataPackage dataPackage;
    private final DataSource excelFile;
    private final DataSource xmlFile;
    private final boolean usingAdapter;

    private DefineConversionInfo(DataPackage dataPackage, DataSource excelFile, DataSource xmlFile, boolean usingAdapter) {
        this.dataPackage = dataPackage;
        this.excelFile = excelFile;
        this.xmlFile = xmlFile;
        this.usingAdapter = usingAdapter;
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public DataSource getExcelFile() {
        return excelFile;
    }

    public DataSource getXmlFile() {
        return xmlFile;
    }

    public boolean isUsingAdapter() {
        return usingAdapter;
    }

    @Override
    public String getEngineVersion() {
        // Requires dataPackage to be non-null, otherwise this throws NullPointerException.
        return dataPackage.getEngineVersion();
    }

    @Override
    public String toString() {
        // Reflection lists every field, using each nested object's own toString output.
        return ToStringBuilder.reflectionToString(this);
    }

    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends BaseModel.Builder<Builder, DefineConversionInfo> {
        private DataPackage dataPackage;

        /**
         * Excel and XML sources go through DataSourceDeserializer, while the data package uses
         * Jackson's default handling.
         */
        @JsonDeserialize(using = DataSourceDeserializer.class)
        private DataSource excelFile;

        @JsonDeserialize(using = DataSourceDeserializer.class)
        private DataSource xmlFile;

        /**
         * Defaults to false when neither the JSON nor the caller sets it.
         */
        private boolean usingAdapter;

        private Builder() { }

        @Override
        protected Builder getThis() {
            return this;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Copies the other instance's references, so the new builder shares its data package and
         * sources rather than cloning them.
         */
        public static Builder from(DefineConversionInfo otherInfo) {
            return Builder.builder()
                    .setExcelFile(otherInfo.getExcelFile())
                    .setDataPackage(otherInfo.getDataPackage())
                    .setXmlFile(otherInfo.getXmlFile())
                    .setUsingAdapter(otherInfo.usingAdapter);
        }

        public Builder setDataPackage(DataPackage dataPackage) {
            this.dataPackage = dataPackage;
            return this;
        }

        public Builder setExcelFile(DataSource excelFile) {
            this.excelFile = excelFile;
            return this;
        }

        public Builder setXmlFile(DataSource xmlFile) {
            this.xmlFile = xmlFile;
            return this;
        }

        /**
         * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public Builder setUsingAdapter(Boolean usingAdapter) {
            this.usingAdapter = usingAdapter;
            return this;
        }

        @Override
        public DefineConversionInfo build() {
            return new DefineConversionInfo(dataPackage, excelFile, xmlFile, usingAdapter);
        }
    }
}
