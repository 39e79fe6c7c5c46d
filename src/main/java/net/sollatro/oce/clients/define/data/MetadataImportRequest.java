package net.sollatro.oce.clients.define.data;

import java.util.Collection;

import net.sollatro.oce.clients.util.EntityBuilder;
import net.sollatro.oce.clients.util.JsonEntityBuilder;

public class MetadataImportRequest implements ImportRequest {

    private final long dataPackageId;

    private final Collection<String> variables;

    public MetadataImportRequest(long dataPackageId, Collection<String> variables) {
        this.dataPackageId = dataPackageId;
        this.variables = variables;
    }

    @Override
    public long dataPackageId() {
        return dataPackageId;
    }

    @Override
    public EntityBuilder builder() {
        JsonEntityBuilder builder = new JsonEntityBuilder();
        for(String var: variables){
            builder.addBody(var, "on");
        }
        return builder;
    }
}
