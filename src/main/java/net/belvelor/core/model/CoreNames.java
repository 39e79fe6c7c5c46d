/*
 * Names the terminology and dictionary sources, each with a display value. fromValue matches
 * either the display value or the constant name, ignoring case, and returns UNKNOWN with a warning
 * when neither matches.
 */
package net.belvelor.core.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CoreNames {
    CDISC_COMMON_NAME("CDISC CT"),
    CDISC_SDTM_NAME("CDISC SDTM CT"),
    CDISC_ADAM_NAME("CDISC ADaM CT"),
    CDISC_SEND_NAME("CDISC SEND CT"),
    MedDRA("MedDRA"),
    SNOMED("SNOMED"),
    UNII("UNII"),
    NDF_RT("NDF-RT"),
    LOINC("LOINC"),
    UNKNOWN("unknown"),
    WHODD("WHODD");

    private final String value;

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreNames.class);

    /**
     * A format template with one argument: String.format(CDISC_NAME, "SDTM") gives "CDISC SDTM
     * CT", which is the value of CDISC_SDTM_NAME.
     */
    public static final String CDISC_NAME = "CDISC %s CT";

    CoreNames(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CoreNames fromValue(String value) {
        for (CoreNames name : values()) {
            if (name.getValue().equalsIgnoreCase(value) || name.name().equalsIgnoreCase(value)) return name;
        }
        LOGGER.warn("Cannot find name={} in core names", value);
        return UNKNOWN;
    }

}
