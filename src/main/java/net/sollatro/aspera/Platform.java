/*
 * Maps the JVM's os.name and os.arch to a supported platform, each with a path segment and a POSIX
 * flag.
 */
package net.sollatro.aspera;

import java.util.Locale;

public enum Platform {
    LINUX_64("linux-64", true),
    LINUX_ARM64("linux-arm64", true),
    MAC_64("mac-64", true),
    MAC_ARM64("mac-arm64", true),
    WINDOWS_64("windows-64", false),
    WINDOWS_32("windows-32", false);

    private final String path;
    /**
     * True for the Linux and macOS entries; Manager checks it before reading or setting POSIX
     * permissions.
     */
    private final boolean posix;

    Platform(String path, boolean posix) {
        this.path = path;
        this.posix = posix;
    }

    public String getPath() {
        return path;
    }

    public boolean isPosix() {
        return posix;
    }

    /**
     * @return the platform of the running JVM, or null if there is no Aspera client for it
     */
    public static Platform getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Both spellings of each 64-bit architecture are accepted, e.g. amd64 and x86_64.
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");
        if (os.startsWith("linux")) {
            return x64 ? LINUX_64 : arm64 ? LINUX_ARM64 : null;
        }
        if (os.startsWith("mac")) {
            return x64 ? MAC_64 : arm64 ? MAC_ARM64 : null;
        }
        if (os.startsWith("windows")) {
            // Only Windows also accepts 32-bit x86. 'Windows 10' on 'x86' gives WINDOWS_32, while
            // a 32-bit Linux gives null.
            return x64 ? WINDOWS_64 : arch.equals("x86") ? WINDOWS_32 : null;
        }
        return null;
    }
}
