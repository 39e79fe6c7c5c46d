/*
 * Ties each standard to its family and accepted labels and serves as the MetadataMapper for the
 * single standard version a DataPackage holds. Text lookup goes through isValue, which accepts the
 * constant name, the family name or any alias; fromValue hands Valuables an unknown-standard
 * exception while toMapper hands it null. fromString splits a release text into a type and a
 * version.
 */
package net.sollatro.oce.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.standards.data.StandardInfoResponse;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datapackage.MetadataMapper;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.utils.Valuables;

import org.apache.commons.lang3.StringUtils;

/**
 * Standards; the value is the label the Enterprise server gives as "standard", the aliases are all labels accepted for it.
 */
public enum StandardType implements Valuable, MetadataMapper {
    SDTMIG(StandardFamily.SDTM, "SDTM-IG", "SDTMIG"),
    ADaMIG(StandardFamily.ADaM, "ADaM-IG", "ADaMIG"),
    SENDIG(StandardFamily.SEND, "SEND-IG", "SENDIG"),
    BIMOIG(StandardFamily.BIMO, "BIMO", "BIMOIG"),
    DEFINE(StandardFamily.DEFINE, "Define-XML", "DEFINE"),
    UNDEFINED(StandardFamily.UNDEFINED, "undefined");

    private static final String CUSTOM_VERSION = "unknown";

    private final StandardFamily family;
    private final Set<String> aliases;

    StandardType(StandardFamily family, String... aliases) {
        this.family = family;
        // LinkedHashSet keeps the given order, so the first alias is the canonical value;
        // duplicates collapse and the set cannot be modified.
        this.aliases = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(aliases)));
    }

    public StandardFamily getFamily() {
        return family;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    @Override
    public String getValue() {
        // The first alias, e.g. "SDTM-IG" for SDTMIG and "undefined" for UNDEFINED.
        return aliases.iterator().next();
    }

    @Override
    public boolean isValue(String value) {
        // E.g. "sdtm" matches SDTMIG through its family, and "sdtmig" through its name.
        return name().equalsIgnoreCase(value) || family.isValue(value)
                || aliases.stream().anyMatch(alias -> alias.equalsIgnoreCase(value));
    }

    @Override
    public Input<String> getVersion(DataPackage dataPackage) {
        return dataPackage.getStandardVersion();
    }

    @Override
    public DataPackage.Builder setVersion(Input<String> version, DataPackage.Builder builder) {
        return builder.setStandardVersion(version);
    }

    public void setVersion(Object standard, DataPackageInput input) {
        // standard must be a StandardInfoResponse, otherwise the cast throws ClassCastException.
        input.setStandardReleaseId(((StandardInfoResponse) standard).getId());
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    public static StandardType fromValue(String value) {
        return Valuables.fromValue(values(), value, DataExceptions.UNKNOWN_STANDARD);
    }

    /**
     * Splits a standard release "label version" at the last blank. An unknown (custom) label gives no type and the
     * version "unknown".
     */
    public static Standard fromString(String standardRelease) {
        // Trace: "SDTM-IG 3.2" gives label "SDTM-IG", type SDTMIG and version "3.2"; "MyStd 1.0",
        // matching no type, gives a null type and version "unknown". Text without a blank is the
        // label itself, and its version becomes empty.
        String label = StringUtils.substringBeforeLast(standardRelease, " ");
        StandardType type = Valuables.fromValue(values(), label, (StandardType) null);
        // Blank or null input skips this branch, so the version comes from the split instead:
        // empty for "" and null for null.
        if (type == null && StringUtils.isNotBlank(standardRelease)) {
            return new Standard(null, CUSTOM_VERSION);
        }
        return new Standard(type, StringUtils.substringAfterLast(standardRelease, " "));
    }

    public static MetadataMapper toMapper(String label) {
        return Valuables.fromValue(values(), label, (StandardType) null);
    }

    public static boolean isValid(Input<StandardType> standardType) {
        return standardType != null && standardType.get() != null && standardType.get() != UNDEFINED;
    }

    /**
     * Result of fromString; toString joins type and version with a blank and prints "null" for a
     * custom type.
     */
    public static final class Standard {
        private final StandardType type;
        private final String version;

        Standard(StandardType type, String version) {
            this.type = type;
            this.version = version;
        }

        public StandardType getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return type + " " + version;
        }
    }
}
