/*
 * Classifies version strings into release levels, each with a lower-case text value.
 */
package net.sollatro.oce.model;

import net.sollatro.oce.utils.Valuables;

import org.apache.commons.lang3.StringUtils;

public enum ReleaseLevel
        implements Valuable
{
    SNAPSHOT("snapshot"),
    PRE_RELEASE("pre-release"),
    RELEASE("release")
    ;

    private final String value;

    ReleaseLevel(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValue(String value) {
        // Also matches when the text merely contains the value, so "1.0-pre-release" matches both
        // PRE_RELEASE and RELEASE.
        return (this.name().equalsIgnoreCase(value) ||
                  this.value.equalsIgnoreCase(value) || StringUtils.containsIgnoreCase(value, this.value));
    }

    public static ReleaseLevel fromValue(String value) {
        // Without a hyphen, "2.1.0" has all numeric parts and gives RELEASE, while "2.1b" or null
        // (one empty part) gives SNAPSHOT. Hyphenated text is passed to Valuables.fromValue along
        // with PRE_RELEASE.
        String[] version = StringUtils.defaultString(value).split("-");
        if (version.length == 1) {
            String[] nums = StringUtils.defaultString(value).split("\\.");
            for (String n : nums) { if (!StringUtils.isNumeric(n)) { return ReleaseLevel.SNAPSHOT; } }
            return ReleaseLevel.RELEASE;
        }
        return Valuables.fromValue(ReleaseLevel.values(), value, PRE_RELEASE);
    }

}
