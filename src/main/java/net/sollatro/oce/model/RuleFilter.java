/*
 * Rule filter chosen by name or found inside a longer text such as an engine version, with ALL
 * passed as the default; also supplies a joptsimple converter for command options.
 */
package net.sollatro.oce.model;

import joptsimple.ValueConverter;

import net.sollatro.oce.utils.Valuables;

import org.apache.commons.lang3.StringUtils;

public enum RuleFilter implements Valuable {
    FDA,
    PMDA,
    ALL;

    @Override
    public String getValue() {
        return name();
    }

    /**
     * True when the value (a filter name or an engine version such as "FDA 2010.1") names this filter.
     */
    @Override
    public boolean isValue(String value) {
        // Substring test ignoring case, e.g. "pmda v2" matches PMDA; a null value never matches,
        // since StringUtils returns false for it.
        return StringUtils.containsIgnoreCase(value, name());
    }

    public static RuleFilter fromValue(String value) {
        // ALL is handed to Valuables as the default for a value no constant matches.
        return Valuables.fromValue(values(), value, ALL);
    }

    public static ValueConverter<RuleFilter> converter() {
        return new ValueConverter<RuleFilter>() {
            @Override
            public RuleFilter convert(String value) {
                return fromValue(value);
            }

            @Override
            public Class<? extends RuleFilter> valueType() {
                return RuleFilter.class;
            }

            @Override
            public String valuePattern() {
                return null;
            }
        };
    }
}
