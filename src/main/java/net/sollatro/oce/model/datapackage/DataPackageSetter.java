package net.sollatro.oce.model.datapackage;

import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.model.input.Input;

/**
 * DataPackage Setter<br/>
 * - convert internal domain model into API domain model
 * - parse response into domain model
 */
public interface DataPackageSetter {
    /**
     * Applies a string input to the builder; callers continue with the returned builder.
     */
    DataPackage.Builder set(Input<String> value, DataPackage.Builder builder);

    /**
     * Same, but the value comes from an API response.
     */
    DataPackage.Builder set(DataPackageResponse response, DataPackage.Builder builder);

    DataPackageInput set(Long projectId, DataPackageInput apiRequest);
}
