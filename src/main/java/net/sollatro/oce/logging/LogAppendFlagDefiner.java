/*
 * Supplies a Logback property from system property cli.append.log, or "false" when it is unset or
 * blank; any other text passes unchanged.
 */
package net.sollatro.oce.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import org.apache.commons.lang3.StringUtils;

public class LogAppendFlagDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        return StringUtils.defaultIfBlank(System.getProperty("cli.append.log"), "false");
    }

}
