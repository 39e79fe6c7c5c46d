/*
 * Finds the operating system and architecture pair of the running JVM by matching JNA's OS type
 * and Architecture.forMe against each constant. When nothing matches, it logs a warning and
 * returns UNKNOWN.
 */
package net.belvelor.core.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The information about platform
 */
public enum Platform {
    /**
     * Each template takes one format argument. Only Windows has both an x86 and an x86-64 entry,
     * so a 32-bit Mac or Linux resolves to UNKNOWN.
     */
    OSX("macOs", "Macintosh; Intel Mac OS X %s", Architecture.X86_64, com.sun.jna.Platform.MAC),
    WIN64("Windows", "Windows NT %s; Win64; x64", Architecture.X86_64, com.sun.jna.Platform.WINDOWS),
    WIN32("Windows", "Windows NT %s", Architecture.X86, com.sun.jna.Platform.WINDOWS),
    LINUX("Linux", "X11; Linux %s x86_64", Architecture.X86_64, com.sun.jna.Platform.LINUX),
    UNKNOWN("Unknown", "Unknown", Architecture.UNKNOWN, -1);

    private static final Logger LOGGER = LoggerFactory.getLogger(Architecture.class);

    private final String name;
    private final String template;
    private final Architecture architecture;
    private final int osId;

    Platform(String name, String template, Architecture architecture, int osId) {
        this.name = name;
        this.template = template;
        this.architecture = architecture;
        this.osId = osId;
    }

    public String getTemplate() {
        return template;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public static Platform forMe(){
        int osType = com.sun.jna.Platform.getOSType();
        Architecture architecture = Architecture.forMe();
        for(Platform platform : values()) {
            // Both values must match. For example, Windows with architecture "x86" gives WIN32,
            // and Windows with "x86-64" gives WIN64.
            if (platform.osId == osType && platform.architecture == architecture) return platform;
        }
        LOGGER.warn("Unknown platform '{}' and architecture '{}'", osType, architecture.getName());
        return UNKNOWN;
    }
}
