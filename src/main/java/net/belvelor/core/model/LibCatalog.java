/*
 * Describes a library catalog by location and property name. ANY is a shared instance that returns
 * "any" for both.
 */
package net.belvelor.core.model;

public interface LibCatalog {
    Any ANY = new Any();

    String getLocation();

    String getPropertyName();

    class Any implements LibCatalog {

        @Override
        public String getLocation() {
            return "any";
        }

        @Override
        public String getPropertyName() {
            return "any";
        }
    }
}
