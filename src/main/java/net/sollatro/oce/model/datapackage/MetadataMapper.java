/*
 * Contract for anything that reads and writes its release version in a DataPackage, together with
 * a shared fallback that does nothing.
 */
package net.sollatro.oce.model.datapackage;

import net.sollatro.oce.model.Valuable;
import net.sollatro.oce.model.input.Input;

/**
 * Maps a release label of the Enterprise server (standard, terminology, dictionary) to its version in a {@link DataPackage}.
 */
public interface MetadataMapper extends Valuable {

    /**
     * Null-object mapper: it reads an empty default string, hands the builder back untouched from
     * setVersion, and matches only "undefined", ignoring case.
     */
    MetadataMapper UNDEFINED_MAPPER = new MetadataMapper() {
        @Override
        public Input<String> getVersion(DataPackage dataPackage) {
            return Input.emptyString();
        }

        @Override
        public DataPackage.Builder setVersion(Input<String> version, DataPackage.Builder builder) {
            return builder;
        }

        @Override
        public boolean isNumeric() {
            return false;
        }

        @Override
        public String getValue() {
            return "undefined";
        }

        @Override
        public boolean isValue(String value) {
            return getValue().equalsIgnoreCase(value);
        }
    };

    Input<String> getVersion(DataPackage dataPackage);

    /**
     * Returns the builder so calls can be chained.
     */
    DataPackage.Builder setVersion(Input<String> version, DataPackage.Builder builder);

    boolean isNumeric();

}
