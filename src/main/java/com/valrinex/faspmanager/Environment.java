/*
 * Holds one process-wide path in a volatile static field, so every thread reads the latest value
 * set.
 */
package com.valrinex.faspmanager;

public final class Environment {
    private static volatile String fasp2ScpPath;

    private Environment() {
    }

    public static void setFasp2ScpPath(String path) {
        fasp2ScpPath = path;
    }

    public static String getFasp2ScpPath() {
        return fasp2ScpPath;
    }
}
