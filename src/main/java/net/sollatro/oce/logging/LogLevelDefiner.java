/*
 * Picks the log level for Logback. A non-blank cli.log.level system property wins; otherwise the
 * same key is read from a conf file in the application directory. Any result outside the allowed
 * set becomes "info".
 */
package net.sollatro.oce.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import net.belvelor.core.utils.jar.JarUtils;

import org.apache.commons.lang3.StringUtils;

public class LogLevelDefiner extends PropertyDefinerBase {
    /**
     * Case-insensitive, so "DEBUG" passes and is returned with its original casing, while a level
     * such as "warn" is not listed and maps to "info".
     */
    private static final Set<String> LEVELS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static {
        LEVELS.addAll(Arrays.asList("info", "debug", "trace", "error"));
    }

    @Override
    public String getPropertyValue() {
        String level = System.getProperty("cli.log.level");
        if (StringUtils.isBlank(level)) {
            return checkConfFile();
        }
        if (LEVELS.contains(level)) {
            return level;
        }
        return "info";
    }

    /**
     * Gives "info" when the file is absent or lacks the key.
     */
    private static String checkConfFile() {
        String level = "info";
        File appConf = new File(JarUtils.getAppPath(LogLevelDefiner.class), "pinnacle21.conf");
        if (appConf.exists()) {
            Config config = ConfigFactory.parseFile(appConf);
            level = config.hasPath("cli.log.level") ? config.getString("cli.log.level") : level;
        }
        if (LEVELS.contains(level)) {
            return level;
        }
        return "info";
    }

}
