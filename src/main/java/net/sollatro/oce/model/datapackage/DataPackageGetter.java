/*
 * Reads one Input-wrapped string setting from a given DataPackage.
 */
package net.sollatro.oce.model.datapackage;

import net.sollatro.oce.model.input.Input;

public interface DataPackageGetter {
    Input<String> get(DataPackage dataPackage);
}
