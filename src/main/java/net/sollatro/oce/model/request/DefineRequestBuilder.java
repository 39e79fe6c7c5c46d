/*
 * Builds the request that turns a data package into a define.xml file. It finishes the data
 * package, optionally with a report source, and checks that each output folder can be created. It
 * then bundles the package, the package's source as the Excel input, and the XML output into a
 * DefineRequest.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.DefineConversionInfo;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.OutputUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefineRequestBuilder extends StandardRequestBuilder<DefineRequestBuilder, DefineRequest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefineRequestBuilder.class);

    private DefineRequestBuilder() {
        super();
    }

    public static DefineRequestBuilder builder() {
        return new DefineRequestBuilder();
    }

    @Override
    protected DefineRequestBuilder getThis() {
        return this;
    }

    @Override
    public DefineRequest build() {
        LOGGER.info("Build define request");

        ParseResults parseResults = getParseResults();
        DataPackage.Builder builder = getDataPackageBuilder();

        //Issue report only when asked for
        if (parseResults.getCliParameters().getReport().isProvided()) {
            DataSourceInfo reportData = OutputUtils.getReportFile(parseResults,
                    FormatType.EXCEL.toDefaultFileName("pinnacle21-report"));
            // Stops with FAILED_OUTPUT_DIR when the report's folder cannot be made, before any
            // conversion starts.
            CliPreconditions.checkState(DataSources.makeDataSource(reportData.getDataSource()),
                    SystemExceptions.FAILED_OUTPUT_DIR,
                    String.format("Failed to create output folder=%s", DataSources.toFolder(reportData.getDataSource()).getAbsolutePath()));
            builder.setReportSource(reportData);
        }

        DataPackage dataPackage = builder.build();

        // define.xml is passed to OutputUtils as the default file name.
        DataSourceInfo output = OutputUtils.getOutputFileBuilder(parseResults, "define.xml").build();

        // The same check as for the report, this time for the define.xml destination.
        CliPreconditions.checkState(DataSources.makeDataSource(output.getDataSource()),
                SystemExceptions.FAILED_OUTPUT_DIR,
                String.format("Failed to create output folder=%s", DataSources.toFolder(output.getDataSource()).getAbsolutePath()));

        LOGGER.info("Running Enterprise for args={}", parseResults.getInput());

        // The package's own source becomes the Excel input, and the resolved output becomes the
        // XML target.
        return new DefineRequest(DefineConversionInfo.Builder.builder()
                .setDataPackage(dataPackage)
                .setExcelFile(dataPackage.getSource())
                .setXmlFile(output.getDataSource())
                .setUsingAdapter(parseResults.getCliParameters().isUsingAdapter())
                .build());
    }
}
