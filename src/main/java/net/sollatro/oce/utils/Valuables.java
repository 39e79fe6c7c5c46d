/*
 * Looks up a Valuable constant by testing each array entry with isValue in order and returning the
 * first match. One form throws a CLIException with the code's message and the value when none
 * matches; the other returns the given default, which may be null.
 */
package net.sollatro.oce.utils;

import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.CLIExceptionCode;
import net.sollatro.oce.model.Valuable;

public final class Valuables {

    private Valuables() {
    }

    public static <T extends Valuable> T fromValue(T[] values, String value, CLIExceptionCode code) {
        for (T item : values) {
            if (item.isValue(value)) {
                return item;
            }
        }
        // For example a value abc gives the message "<code message>: 'abc'".
        throw new CLIException(code, String.format("%s: '%s'", code.getMessage(), value));
    }

    public static <T extends Valuable> T fromValue(T[] values, String value, T defaultValue) {
        for (T item : values) {
            if (item.isValue(value)) {
                return item;
            }
        }
        return defaultValue;
    }
}
