package net.sollatro.oce.utils;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;

public final class EnterpriseUtils {
    private EnterpriseUtils() {}

    /**
     * TLSv1.2 is the default protocol only from Java 8 on
     * @return true if the JVM needs TLSv1.2 to be installed
     */
    public static boolean needToInstallTLS() {
        // True only on JVMs older than Java 8.
        return !SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_8);
    }
}
