/*
 * Builds the list-configuration request from parsed arguments. The data package is built from the
 * inherited builder as it stands. The listing goes to a JSON file when an output is given, and to
 * standard output otherwise.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.ListInfo;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.StandardInputOutput;
import net.sollatro.oce.model.datasource.StdSource;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.OutputUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListConfigRequestBuilder extends StandardRequestBuilder<ListConfigRequestBuilder, ListConfigRequest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListConfigRequestBuilder.class);

    private ListConfigRequestBuilder() {
        super();
    }

    public static ListConfigRequestBuilder builder() {
        return new ListConfigRequestBuilder();
    }

    @Override
    protected ListConfigRequestBuilder getThis() {
        return this;
    }

    /**
     * Listing has no data source: project, study and data package names only
     */
    @Override
    public DataPackage.Builder getDataPackageBuilder() {
        // The superclass version is not called; the inherited builder field is returned as it is.
        return builder;
    }

    @Override
    public ListConfigRequest build() {
        LOGGER.info("Build list config request");

        ParseResults parseResults = getParseResults();
        DataSource output;

        if (parseResults.getCliParameters().getOutput().isProvided()) {
            output = OutputUtils.getOutputFileBuilder(parseResults, FormatType.JSON.toDefaultFileName("list"))
                    .build()
                    .getDataSource();
            // An output folder that cannot be created stops the build with FAILED_OUTPUT_DIR.
            CliPreconditions.checkState(DataSources.makeDataSource(output),
                    SystemExceptions.FAILED_OUTPUT_DIR,
                    String.format("Failed to create output folder=%s", DataSources.toFolder(output).getAbsolutePath()));
        } else {
            LOGGER.info("No output provided. List will be written to standard output");
            // Standard output needs no folder check, and StdSource keeps System.out from being
            // closed by whoever writes to it.
            output = new StdSource(StandardInputOutput.OUT);
        }

        // builder.build() runs here, after the output is settled, so a bad output folder fails
        // before the package is built.
        return new ListConfigRequest(ListInfo.Builder.builder()
                .setDataPackage(builder.build())
                .setOutput(output)
                .build());
    }
}
