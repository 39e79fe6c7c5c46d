/*
 * Something with a string value that can tell whether a given string matches it.
 */
package net.sollatro.oce.model;

public interface Valuable {

    String getValue();

    boolean isValue(String value);

}
