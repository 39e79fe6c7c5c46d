/*
 * An immutable triple of engine, version and catalog, whose name comes from the catalog's property
 * name. The constructor is private, so the lib factories are the only way to create one.
 */
package net.belvelor.core.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

public class Lib {
    private final String engine;
    private final String version;
    private final LibCatalog type;

    private Lib(String engine, String version, LibCatalog type) {
        this.engine = engine;
        this.version = version;
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return type.getPropertyName();
    }

    public String getEngine() {
        return engine;
    }

    public LibCatalog getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("engine", engine)
                .add("version", version)
                .add("name", type.getPropertyName())
                .toString();
    }

    public static Lib lib(String engine, String version, LibCatalog type) {
        // When the catalog's property name is null or empty, the given engine is dropped and the
        // version is used as the engine as well.
        if(Strings.isNullOrEmpty(type.getPropertyName())) return lib(version, type);
        return new Lib(engine, version, type);
    }

    public static Lib lib(String version, LibCatalog type) {
        // Sets both engine and version to the version string.
        return new Lib(version, version, type);
    }
}
