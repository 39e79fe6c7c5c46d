/*
 * Families of standards; isValue matches the constant name ignoring case, so "adam" and "ADAM"
 * both match ADaM.
 */
package net.sollatro.oce.model;

public enum StandardFamily implements Valuable {
    SDTM,
    ADaM,
    SEND,
    BIMO,
    DEFINE,
    QRS,
    UNDEFINED;

    @Override
    public String getValue() {
        return name();
    }

    @Override
    public boolean isValue(String value) {
        return name().equalsIgnoreCase(value);
    }
}
