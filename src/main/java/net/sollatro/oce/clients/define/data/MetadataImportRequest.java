/*
 * Requests a metadata import for a data package, naming the chosen datasets; builder() makes a
 * JSON body in which each dataset name is a key with the value "on".
 */
package net.sollatro.oce.clients.define.data;

import java.util.Collection;

import net.sollatro.oce.clients.util.EntityBuilder;
import net.sollatro.oce.clients.util.JsonEntityBuilder;

public class MetadataImportRequest implements ImportRequest {

    private final long dataPackageId;

    private final Collection<String> datasets;

    public MetadataImportRequest(long dataPackageId, Collection<String> datasets) {
        this.dataPackageId = dataPackageId;
        this.datasets = datasets;
    }

    @Override
    public long dataPackageId() {
        return dataPackageId;
    }

    @Override
    public EntityBuilder builder() {
        JsonEntityBuilder builder = new JsonEntityBuilder();
        // An empty collection gives a body with no fields; a null collection throws a
        // NullPointerException in this loop.
        for(String dataset: datasets){
            builder.addBody(dataset, "on");
        }
        return builder;
    }
}
