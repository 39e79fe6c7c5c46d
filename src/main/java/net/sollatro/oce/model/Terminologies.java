/*
 * Binds each supported controlled terminology to its server label, its standard family and four
 * accessors, so callers can treat every terminology through one MetadataMapper without naming
 * fields. Two of the accessors move the version in and out of a DataPackage and its Builder. The
 * other two read the release label from a DataPackageResponse and write a release id into a
 * DataPackageInput. Lookup by label goes through toMapper.
 */
package net.sollatro.oce.model;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.terminology.data.TerminologyResponse;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datapackage.MetadataMapper;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.utils.Valuables;

/**
 * CDISC controlled terminologies; the value is the label the Enterprise server gives as "terminology".
 */
public enum Terminologies implements Valuable, MetadataMapper {
    /**
     * Each constant lists, in order: label, standard family, version getter, version setter,
     * response release getter and input release id setter, so a new terminology needs all six.
     */
    SDTM_CT("CDISC SDTM CT", StandardFamily.SDTM, DataPackage::getSdtmCtVersion, DataPackage.Builder::setSdtmCtVersion,
            DataPackageResponse::getSdtmCtRelease, DataPackageInput::setSdtmCtReleaseId),
    ADaM_CT("CDISC ADaM CT", StandardFamily.ADaM, DataPackage::getAdamCtVersion, DataPackage.Builder::setAdamCtVersion,
            DataPackageResponse::getAdamCtRelease, DataPackageInput::setAdamCtReleaseId),
    SEND_CT("CDISC SEND CT", StandardFamily.SEND, DataPackage::getSendCtVersion, DataPackage.Builder::setSendCtVersion,
            DataPackageResponse::getSendCtRelease, DataPackageInput::setSendCtReleaseId),
    BIMO_CT("CDISC BIMO CT", StandardFamily.BIMO, DataPackage::getBimoCtVersion, DataPackage.Builder::setBimoCtVersion,
            DataPackageResponse::getBimoCtRelease, DataPackageInput::setBimoCtReleaseId);

    private final String value;
    private final StandardFamily family;
    private final Function<DataPackage, Input<String>> versionGetter;
    private final BiFunction<DataPackage.Builder, Input<String>, DataPackage.Builder> versionSetter;
    private final Function<DataPackageResponse, String> releaseGetter;
    /**
     * Takes the input and the release id; only setVersion(Object, DataPackageInput) calls it.
     */
    private final BiConsumer<DataPackageInput, Long> releaseIdSetter;

    Terminologies(String value, StandardFamily family,
                  Function<DataPackage, Input<String>> versionGetter,
                  BiFunction<DataPackage.Builder, Input<String>, DataPackage.Builder> versionSetter,
                  Function<DataPackageResponse, String> releaseGetter,
                  BiConsumer<DataPackageInput, Long> releaseIdSetter) {
        this.value = value;
        this.family = family;
        this.versionGetter = versionGetter;
        this.versionSetter = versionSetter;
        this.releaseGetter = releaseGetter;
        this.releaseIdSetter = releaseIdSetter;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValue(String value) {
        // Matches the label or the enum name, ignoring case, so "bimo_ct" matches BIMO_CT through
        // name(); a null argument matches neither.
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

    public void setVersion(DataPackageResponse response, DataPackage.Builder builder) {
        // The release label from the response is wrapped as calculated, which ranks it above a
        // default version and below a provided one in Input.
        versionSetter.apply(builder, Input.asCalculated(releaseGetter.apply(response)));
    }

    public void setVersion(Object terminology, DataPackageInput input) {
        // The argument must be a TerminologyResponse or the cast throws ClassCastException; its id
        // becomes this terminology's release id in the input.
        releaseIdSetter.accept(input, ((TerminologyResponse) terminology).getId());
    }

    @Override
    public boolean isNumeric() {
        // Always false: every constant is treated as having a non-numeric version.
        return false;
    }

    public StandardFamily toStandardFamily() {
        return family;
    }

    public static MetadataMapper toMapper(String label) {
        // The cast on null lets the generic lookup in Valuables.fromValue infer Terminologies as
        // its type.
        return Valuables.fromValue(values(), label, (Terminologies) null);
    }
}
