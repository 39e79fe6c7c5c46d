/*
 * Holds what an import of validation metadata needs: the data package, the variable names passed
 * for value-level creation, and the automerge flag. getStarter returns a new starter, and that
 * starter reads these values through the accessors dataPackage, variables and isAutomerge when it
 * runs the import.
 */
package net.sollatro.oce.model.request;

import java.util.Collection;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.starters.RequestStarter;

public class ImportValidationMetadataRequest implements Request {

    private final DataPackage dp;
    private final Collection<String> variables;
    private final boolean automerge;

    public ImportValidationMetadataRequest(DataPackage dp, Collection<String> variables, boolean automerge) {
        this.dp = dp;
        this.variables = variables;
        this.automerge = automerge;
    }

    @Override
    public RequestType getType() {
        return RequestType.IMPORT_VALIDATION_METADATA;
    }

    @Override
    public RequestStarter getStarter() {
        return new ImportValidationMetadataRequestStarter(this);
    }

    public DataPackage dataPackage() {
        return dp;
    }

    public boolean isAutomerge() {
        return automerge;
    }

    public Collection<String> variables() {
        return variables;
    }
}
