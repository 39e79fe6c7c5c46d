/*
 * Maps each dictionary to its server name and to the DataPackage fields that hold its version, so
 * callers can treat all dictionaries alike through MetadataMapper. Each constant carries a getter
 * and a builder setter for its version input on the data package, plus a setter that writes a
 * release id into a DataPackageInput. toMapper resolves a label to one of these constants through
 * Valuables.
 */
package net.sollatro.oce.model;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datapackage.MetadataMapper;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.utils.Valuables;

/**
 * Dictionaries; the value is the name the Enterprise server knows them by.
 */
public enum Dictionaries implements Valuable, MetadataMapper {
    /**
     * Arguments in order: server name, required flag, numeric flag, version getter, version
     * builder setter, release id setter.
     */
    MedDRA("MedDRA", true, true, DataPackage::getMeddraVersion, DataPackage.Builder::setMeddraVersion,
            DataPackageInput::setMeddraReleaseId),
    SNOMED("SNOMED", true, false, DataPackage::getSnomed, DataPackage.Builder::setSnomed,
            DataPackageInput::setSnomedReleaseId),
    NDF_RT("NDF-RT", true, false, DataPackage::getNdfrt, DataPackage.Builder::setNdfrt,
            DataPackageInput::setNdfRtReleaseId),
    UNII("UNII", true, false, DataPackage::getUnii, DataPackage.Builder::setUnii,
            DataPackageInput::setUniiReleaseId),
    WHODRUG("WHODrug", false, false, DataPackage::getWhodrug, DataPackage.Builder::setWhodrug,
            DataPackageInput::setWhodrugReleaseId),
    LOINC("LOINC", false, true, DataPackage::getLoinc, DataPackage.Builder::setLoinc,
            DataPackageInput::setLoincReleaseId);

    private final String value;
    private final boolean required;
    private final boolean numeric;
    private final Function<DataPackage, Input<String>> versionGetter;
    private final BiFunction<DataPackage.Builder, Input<String>, DataPackage.Builder> versionSetter;
    private final BiConsumer<DataPackageInput, Long> releaseIdSetter;

    Dictionaries(String value, boolean required, boolean numeric,
                 Function<DataPackage, Input<String>> versionGetter,
                 BiFunction<DataPackage.Builder, Input<String>, DataPackage.Builder> versionSetter,
                 BiConsumer<DataPackageInput, Long> releaseIdSetter) {
        this.value = value;
        this.required = required;
        this.numeric = numeric;
        this.versionGetter = versionGetter;
        this.versionSetter = versionSetter;
        this.releaseIdSetter = releaseIdSetter;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValue(String value) {
        // Accepts the server name or the constant name in any case, e.g. both "NDF-RT" and
        // "ndf_rt" match NDF_RT.
        return this.value.equalsIgnoreCase(value) || name().equalsIgnoreCase(value);
    }

    @Override
    public Input<String> getVersion(DataPackage dataPackage) {
        return versionGetter.apply(dataPackage);
    }

    @Override
    public DataPackage.Builder setVersion(Input<String> version, DataPackage.Builder builder) {
        return versionSetter.apply(builder, version);
    }

    /**
     * dictionary must be an IdResponse or a subtype, otherwise the cast throws ClassCastException;
     * its id, which may be null, is written into the input through this constant's release id
     * setter.
     */
    public void setVersion(Object dictionary, DataPackageInput input) {
        releaseIdSetter.accept(input, ((IdResponse) dictionary).getId());
    }

    @Override
    public boolean isNumeric() {
        return numeric;
    }

    /**
     * Required dictionaries default to the latest version; optional ones are only set when provided.
     */
    public boolean isRequired() {
        return required;
    }

    public static MetadataMapper toMapper(String label) {
        // The null fallback is cast to Dictionaries so the generic call resolves to this enum
        // type.
        return Valuables.fromValue(values(), label, (Dictionaries) null);
    }
}
