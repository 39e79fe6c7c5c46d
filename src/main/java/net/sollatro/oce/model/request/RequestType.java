/*
 * Names each kind of request together with a lowercase display value, which is matched against
 * user text.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.model.Valuable;
import net.sollatro.oce.utils.Valuables;

public enum RequestType implements Valuable {
    DEFINE("define"),
    EXPORT_DEFINE("export define"),
    VALIDATOR("validator"),
    LIST_CONFIG("list"),
    INSTALL("install"),
    EXPORT_VALIDATION_REPORT("export validation report"),
    IMPORT_VALIDATION_METADATA("import validation metadata");

    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean isValue(String value) {
        // Matches either the display value or the constant name, ignoring case. For example, both
        // "export define" and "EXPORT_DEFINE" select EXPORT_DEFINE.
        return getValue().equalsIgnoreCase(value) || name().equalsIgnoreCase(value);
    }

    public static RequestType fromValue(String value) {
        // Passes every constant and the unknown request type error to the shared lookup helper,
        // which uses isValue above.
        return Valuables.fromValue(RequestType.values(), value, DataExceptions.UNKNOWN_REQUEST_TYPE);
    }
}
