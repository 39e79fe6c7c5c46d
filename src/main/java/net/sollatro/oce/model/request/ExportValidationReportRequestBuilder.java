/*
 * Builds an export validation report request from parsed command-line results. It replaces the
 * inherited data package builder with one filled from package name, ID, study, project and a
 * report file. build then checks that the package can be identified before wrapping it in a
 * request.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.OutputUtils;

public class ExportValidationReportRequestBuilder extends StandardRequestBuilder<ExportValidationReportRequestBuilder, ExportValidationReportRequest> {


    private final CliParameters params;
    private final ParseResults results;

    /**
     * results must be non-null because its CLI parameters are read at once. This constructor does
     * not call setParseResults, so getParseResults stays null unless the caller sets it.
     */
    public ExportValidationReportRequestBuilder(ParseResults results) {
        this.results = results;
        this.params = results.getCliParameters();
    }

    @Override
    protected ExportValidationReportRequestBuilder getThis() {
        return this;
    }

    @Override
    public ExportValidationReportRequest build() {
        DataPackage dp = getDataPackageBuilder().build();

        CliPreconditions.checkState(isRequiredArgumentsPresent(dp),
                "In order to export a report you must specify the project, study, and data package name OR data package ID.");

        return new ExportValidationReportRequest(dp);
    }

    /**
     * A non-empty data package ID is enough on its own. Without an ID, project, study and package
     * name must all be non-empty, so project and study without a package name fail the check in
     * build.
     */
    private static boolean isRequiredArgumentsPresent(DataPackage dp) {
        if (!dp.getDataPackageId().isEmpty()) {
            return true;
        }
        return (!dp.getProjectName().isEmpty() && !dp.getStudyName().isEmpty() && !dp.getDataPackageName().isEmpty());
    }

    @Override
    public DataPackage.Builder getDataPackageBuilder() {
        return DataPackage.Builder.builder()
                .setDataPackageName(params.getDataPackage())
                .setDataPackageId(params.getDataPackageId())
                .setStudyName(params.getStudy())
                .setProjectName(params.getProject())
                .setReportSource(OutputUtils.getReportFile(results, FormatType.EXCEL.toDefaultFileName("pinnacle21-report")));
    }
}
