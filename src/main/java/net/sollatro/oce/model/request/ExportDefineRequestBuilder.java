/*
 * Turns parsed command-line results into an export define request. build starts from the data
 * package builder inherited from the standard builder and adds a report source when a report was
 * given. It resolves an output file with define.xml as its default name, creates that file's
 * folder, and checks that the package can be identified. The export type comes from an explicit
 * output format or else from the output file's extension.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.clients.define.data.ExportType;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.ExportDefine;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.OutputUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDefineRequestBuilder
        extends StandardRequestBuilder<ExportDefineRequestBuilder, ExportDefineRequest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDefineRequestBuilder.class);

    @Override
    protected ExportDefineRequestBuilder getThis() {
        return this;
    }

    @Override
    public ExportDefineRequest build() {
        LOGGER.info("Building export Define request");

        // setParseResults and setDataSource must be called before build, because the inherited
        // data package builder reads both.
        ParseResults parseResults = getParseResults();
        DataPackage.Builder builder = getDataPackageBuilder();

        // The report file is attached only when the report option was provided, and its default
        // name comes from the Excel format type.
        if (parseResults.getCliParameters().getReport().isProvided()) {
            builder.setReportSource(OutputUtils.getReportFile(parseResults, FormatType.EXCEL.toDefaultFileName("pinnacle21-report")));
        }

        DataPackage dataPackage = builder.build();

        DataSourceInfo output = OutputUtils.getOutputFileBuilder(getParseResults(),
                "define.xml").build();

        // The output folder is made before the argument check below. If the folder cannot be made,
        // the call fails with FAILED_OUTPUT_DIR and a message showing the folder's absolute path.
        CliPreconditions.checkState(DataSources.makeDataSource(output.getDataSource()),
                SystemExceptions.FAILED_OUTPUT_DIR,
                String.format("Failed to create output folder=%s", DataSources.toFolder(output.getDataSource()).getAbsolutePath()));

        CliPreconditions.checkState(
                isRequiredArgumentsPresent(dataPackage),
                DataExceptions.MISSING_INPUT,
                "In order to export a define.xml you must specify the project, study, " +
                        "and datapackage. " +
                        "If a data package is not provided, but --standard is, " +
                        "the standard name will be used for the data package name. " +
                        "(e.g. --standard=ADaMIG " +
                        "or --standard=SDTMIG)");

        LOGGER.info("Running Enterprise for args={}", parseResults.getInput());

        return new ExportDefineRequest(ExportDefine.Builder.builder()
                        .setDataPackage(dataPackage)
                        .setOutput(output.getDataSource())
                        .setExportType(parseExportType(output))
                        .build()
        );
    }

    /**
     * Accepts any one of three combinations: project, study and a provided package name; a package
     * ID on its own; or project, study and a standard. For example, project and study with only a
     * standard set make hasStandard true. A standard without a study makes all three false.
     */
    private static boolean isRequiredArgumentsPresent(DataPackage dataPackage) {
        boolean hasProject = !dataPackage.getProjectName().isEmpty();
        boolean hasStudy = !dataPackage.getStudyName().isEmpty();
        boolean hasPackage = dataPackage.getDataPackageName().isProvided() && hasStudy && hasProject;
        boolean hasPackageId = !dataPackage.getDataPackageId().isEmpty();
        boolean hasStandard = !dataPackage.getStandard().isEmpty() && hasProject && hasStudy;
        return hasPackage || hasPackageId || hasStandard;
    }

    /**
     * An explicit output format takes priority over the file extension, so a define.xml path with
     * the Excel format given still exports XLSX.
     */
    private ExportType parseExportType(DataSourceInfo output) {
        CliParameters params = getParseResults().getCliParameters();

        if (params.getOutputFormat().isProvided()) {
            return determineFromFormatType(params.getOutputFormat().get());
        } else {
            return determineFromFilePath(output);
        }
    }

    /**
     * Maps four format types one to one onto export types. Any other format type, including
     * UNKNOWN_FORMAT, raises IllegalArgumentException.
     */
    private static ExportType determineFromFormatType(FormatType formatType) {
        switch (formatType) {
            case EXCEL:
                return ExportType.XLSX;
            case EXCEL_BY_DATA_SET:
                return ExportType.XLSX_BY_DATASET;
            case PDF:
                return ExportType.PDF;
            case XML:
                return ExportType.XML;
            default:
                throw new IllegalArgumentException("Unknown export format: " + formatType);
        }

    }

    /**
     * The extension is compared after lowercasing, so report.PDF gives PDF. A path with no
     * extension yields an empty string and raises a CLIException, as does any extension other than
     * pdf, xlsx or xml. No extension selects the by-dataset Excel export; only the output format
     * can select it.
     */
    private static ExportType determineFromFilePath(DataSourceInfo output) {
        String extension = FilenameUtils.getExtension(output.getDataSource().getAbsolutePath());
        switch (extension.toLowerCase()) {
            case "pdf":
                return ExportType.PDF;
            case "xlsx":
                return ExportType.XLSX;
            case "xml":
                return ExportType.XML;
            default:
                throw new CLIException(extension + " is not a valid export type. PDF, XLSX, or XML are valid export types.");
        }
    }

}
