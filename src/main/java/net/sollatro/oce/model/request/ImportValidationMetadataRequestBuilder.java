/*
 * Builds an import validation metadata request from CLI parameters alone. Its data package builder
 * fills only name, ID, study and project, bypassing the parent's data source handling. build
 * checks that the package can be identified, then adds the variables for value-level creation and
 * the automerge flag.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.utils.CliPreconditions;

public class ImportValidationMetadataRequestBuilder extends StandardRequestBuilder<ImportValidationMetadataRequestBuilder, ImportValidationMetadataRequest> {


    private final CliParameters params;

    public ImportValidationMetadataRequestBuilder(CliParameters params) {
        this.params = params;
    }

    @Override
    protected ImportValidationMetadataRequestBuilder getThis() {
        return this;
    }

    @Override
    public ImportValidationMetadataRequest build() {
        // No parse results or data source are needed here, because the overriding data package
        // builder reads only the stored parameters.
        DataPackage dp = getDataPackageBuilder().build();

        CliPreconditions.checkState(isRequiredArgumentsPresent(dp),
                "In order to import validation metadata you must specify the project, study, and data package name OR data package ID.");

        return new ImportValidationMetadataRequest(
                dp,
                params.getVariablesForValueLevelCreation(),
                params.isAutomerge()
        );
    }

    @Override
    public DataPackage.Builder getDataPackageBuilder() {
        return DataPackage.Builder.builder()
                .setDataPackageName(params.getDataPackage())
                .setDataPackageId(params.getDataPackageId())
                .setStudyName(params.getStudy())
                .setProjectName(params.getProject());
    }

    /**
     * This is the same rule as for the report export. A non-empty package ID is enough; otherwise
     * project, study and package name are all required, so a package name given with no study
     * fails.
     */
    private static boolean isRequiredArgumentsPresent(DataPackage dp) {
        if (!dp.getDataPackageId().isEmpty()) {
            return true;
        }
        return (!dp.getProjectName().isEmpty() && !dp.getStudyName().isEmpty() && !dp.getDataPackageName().isEmpty());
    }
}
