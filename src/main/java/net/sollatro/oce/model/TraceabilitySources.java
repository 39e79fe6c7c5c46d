/*
 * Names the ae, dm and ex .xpt files used as traceability sources; each constant matches its file
 * name or its constant name, ignoring case.
 */
package net.sollatro.oce.model;

import java.util.Set;
import java.util.TreeSet;

public enum TraceabilitySources
        implements Valuable
{
    AE("ae.xpt"),
    DM("dm.xpt"),
    EX("ex.xpt");

    private final String value;
    /**
     * Case-insensitive set of the file names, filled once the constants exist, so "AE.XPT" counts
     * as a member.
     */
    public static final Set<String> TRACEABILITY_SOURCES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static {
        for (TraceabilitySources src : TraceabilitySources.values()) { TRACEABILITY_SOURCES.add(src.getValue()); }
    }

    TraceabilitySources(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValue(String value) {
        return (this.value.equalsIgnoreCase(value) || this.name().equalsIgnoreCase(value));
    }

}
