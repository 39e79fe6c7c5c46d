/*
 * Identifies the processor architecture of the running JVM from the string JNA reports, for use by
 * Platform.forMe.
 */
package net.belvelor.core.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The information about architecture
 */
public enum Architecture {
    X86("x86"), X86_64("x86-64"), UNKNOWN("unknown");

    private static final Logger LOGGER = LoggerFactory.getLogger(Architecture.class);

    private final String name;

    Architecture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Architecture forMe() {
        for (Architecture arch : values()) {
            // The match ignores case, so a reported "X86-64" still selects X86_64, and a reported
            // "unknown" selects UNKNOWN directly.
            if (arch.getName().equalsIgnoreCase(com.sun.jna.Platform.ARCH)) return arch;
        }
        LOGGER.warn("Unknown architecture '{}'", com.sun.jna.Platform.ARCH);
        return UNKNOWN;
    }
}
