/*
 * Enum naming the standard input and output streams as IN and OUT. String lookup ignores case, so
 * "in" or "Out" resolve, and unrecognised strings go through Valuables with the UNKNOWN_VALUE
 * error.
 */
package net.sollatro.oce.model.datasource;

import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.model.Valuable;
import net.sollatro.oce.utils.Valuables;

public enum StandardInputOutput implements Valuable {

    IN,
    OUT;

    @Override
    public String getValue() {
        return name();
    }

    @Override
    public boolean isValue(String value) {
        return name().equalsIgnoreCase(value);
    }

    public static StandardInputOutput fromValue(String value) {
        return Valuables.fromValue(values(), value, DataExceptions.UNKNOWN_VALUE);
    }
}
