/*
 * Decides whether an engine name matches a descriptor, ignoring case and collapsing runs of
 * whitespace on both sides.
 */
package net.belvelor.core.utils;

import net.belvelor.core.model.EngineDescriptor;

import org.apache.commons.lang3.StringUtils;

public final class BootstrapNameUtils {

    public enum EngineMatch {
        UNIQUE,
        NONE
    }

    private BootstrapNameUtils() {
    }

    /**
     * Matches an engine name such as "FDA 2204.0" against the descriptor's name or its agency and version.
     */
    public static EngineMatch matchEngineDescriptorForName(EngineDescriptor descriptor, String name) {
        final String wanted = StringUtils.normalizeSpace(name);
        // normalizeSpace returns null for null, so a null, empty or whitespace-only name gives
        // NONE.
        if (descriptor == null || StringUtils.isEmpty(wanted)) {
            return EngineMatch.NONE;
        }

        if (wanted.equalsIgnoreCase(StringUtils.normalizeSpace(descriptor.getName()))) {
            return EngineMatch.UNIQUE;
        }

        // Both parts must be non-blank, so an agency without a version never matches this way.
        // 'fda  2204.0' matches agency 'FDA' with version '2204.0'.
        if (StringUtils.isNoneBlank(descriptor.getAgency(), descriptor.getVersion())
                && wanted.equalsIgnoreCase(StringUtils.normalizeSpace(descriptor.getAgency() + " " + descriptor.getVersion()))) {
            return EngineMatch.UNIQUE;
        }

        return EngineMatch.NONE;
    }
}
