/*
 * Wraps a value with its origin so that values from different sources can be compared and merged
 * by rank. The factory methods pick the origin, and a blank string, an empty collection or null is
 * never marked provided. rank gives -1 to an input with no value, and otherwise the Origin
 * ordinal: 0 for default, 1 for calculated, 2 for provided. The merge and the with... methods all
 * decide by that rank.
 */
package net.sollatro.oce.model.input;

import java.util.Collection;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Immutable value together with its origin: provided (CLI argument or configuration) ranks over
 * calculated (derived by the CLI or from a server response), which ranks over default.
 */
public final class Input<T> {

    /**
     * Declaration order sets the ranking through ordinal(), so reordering these constants changes
     * every merge.
     */
    private enum Origin {
        DEFAULT("default"),
        CALCULATED("calculated"),
        INPUT("provided");

        private final String description;

        Origin(String description) {
            this.description = description;
        }
    }

    private final T value;
    private final Origin origin;

    private Input(T value, Origin origin) {
        this.value = value;
        this.origin = origin;
    }

    public static <T> Input<T> asInput(T value) {
        // For example, asInput("  ") gives a default-origin input that holds the blank string.
        return new Input<>(value, hasValue(value) ? Origin.INPUT : Origin.DEFAULT);
    }

    public static <T> Input<T> asInput(T value, T defaultValue) {
        // Only null switches to the default value; a blank string is kept as the value with
        // default origin.
        return value == null ? asDefault(defaultValue) : asInput(value);
    }

    public static <T> Input<T> asDefault(T value) {
        return new Input<>(value, Origin.DEFAULT);
    }

    public static <T> Input<T> asCalculated(T value) {
        return new Input<>(value, Origin.CALCULATED);
    }

    public static Input<String> asString(String value) {
        return asInput(value);
    }

    public static Input<String> asString(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? asDefault(defaultValue) : asInput(value);
    }

    public static Input<String> emptyString() {
        return asDefault("");
    }

    public static Input<Boolean> asBool(boolean value) {
        return asInput(value);
    }

    public static Input<Boolean> asBool(String value, boolean defaultValue) {
        return StringUtils.isBlank(value) ? asDefault(defaultValue) : asInput(BooleanUtils.toBoolean(value.trim()));
    }

    public static Input<Integer> asInteger(Integer value) {
        return asInput(value);
    }

    public static Input<Integer> asInteger(String value, int defaultValue) {
        String trimmed = StringUtils.trim(value);
        // Only plain digit strings count: "-3" or "4.5" fall back to the default, while " 42 " is
        // trimmed and marked provided.
        return NumberUtils.isDigits(trimmed) ? asInput(NumberUtils.toInt(trimmed, defaultValue)) : asDefault(defaultValue);
    }

    /**
     * Merges two inputs: the one of higher rank wins; an input without a value ranks lowest; on a tie {@code a} wins.
     */
    public static <T> Input<T> safe(Input<T> a, Input<T> b) {
        // Example: a = asDefault("x") has rank 0 and b = asCalculated("y") has rank 1, so b wins.
        // An input holding a blank string has rank -1 and loses even to a default.
        return rank(b) > rank(a) ? b : a;
    }

    public T get() {
        return value;
    }

    public boolean isProvided() {
        return origin == Origin.INPUT && hasValue(value);
    }

    public boolean isEmpty() {
        // A default value counts as empty even when it is not blank.
        return origin == Origin.DEFAULT || !hasValue(value);
    }

    public String describe() {
        return origin.description;
    }

    public T defaultIfNotProvided(T defaultValue) {
        return isProvided() ? value : defaultValue;
    }

    public Input<T> withCalculated(T calculated) {
        // A calculated input is replaced too; only a provided one is kept.
        return isProvided() ? this : asCalculated(calculated);
    }

    public Input<T> withInput(Input<T> other) {
        // The arguments are swapped so that other wins over this when their ranks are equal.
        return safe(other, this);
    }

    public Input<T> withDefault(T defaultValue) {
        // Keeps this when it is calculated or provided and holds a value; otherwise a fresh
        // default replaces it.
        return rank(this) > Origin.DEFAULT.ordinal() ? this : asDefault(defaultValue);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private static int rank(Input<?> input) {
        return input == null || !hasValue(input.value) ? -1 : input.origin.ordinal();
    }

    private static boolean hasValue(Object value) {
        if (value instanceof CharSequence) {
            return StringUtils.isNotBlank((CharSequence) value);
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        return value != null;
    }
}
