/*
 * Supplies a Logback property valued by DataSources.getLogFile(), read when Logback resolves its
 * configuration.
 */
package net.sollatro.oce.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import net.sollatro.oce.utils.DataSources;

public class JarNameDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        return DataSources.getLogFile();
    }

}
