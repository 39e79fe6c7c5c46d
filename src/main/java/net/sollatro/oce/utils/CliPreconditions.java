/*
 * Static checks that throw a CLIException when an argument or a state is invalid. The exception
 * carries an error code, and uses the code's message unless one is given.
 */
package net.sollatro.oce.utils;

import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.CLIExceptionCode;

import org.apache.commons.lang3.StringUtils;

public final class CliPreconditions {

    /**
     * Not instantiable.
     */
    private CliPreconditions() {
    }

    public static <T> T checkProvided(T value, CLIExceptionCode code) {
        // The code's own message becomes the exception text.
        return checkProvided(value, code, code.getMessage());
    }

    public static <T> T checkProvided(T value, CLIExceptionCode code, String message) {
        // Only null is rejected, so an empty string passes, unlike in checkString.
        if (value == null) {
            throw new CLIException(code, message);
        }
        return value;
    }

    public static String checkString(String value, CLIExceptionCode code) {
        // Blank means null, empty or whitespace only.
        if (StringUtils.isBlank(value)) {
            throw new CLIException(code, code.getMessage());
        }
        return value;
    }

    public static void checkState(boolean expression, CLIExceptionCode code) {
        checkState(expression, code, code.getMessage());
    }

    public static void checkState(boolean expression, CLIExceptionCode code, String message) {
        if (!expression) {
            throw new CLIException(code, message);
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            // This form raises a CLIException without an error code.
            throw new CLIException(message);
        }
    }
}
