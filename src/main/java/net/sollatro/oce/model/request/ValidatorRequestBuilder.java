/*
 * Builds the validator request from the parsed command-line arguments and fails early when a
 * required piece is missing or cannot be prepared. build() works in a fixed order. It parses the
 * input and runs the shared checks, then resolves the report file and picks the output
 * destination. Next it makes sure the needed folders exist and assembles a DataPackage from the
 * report, the output and the define file. Finally it checks the data source and the ASCP path and
 * wraps the package in a ValidatorRequest.
 */
package net.sollatro.oce.model.request;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.Schema;
import net.sollatro.oce.model.datasource.StandardInputOutput;
import net.sollatro.oce.model.datasource.StdSource;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.InputUtils;
import net.sollatro.oce.utils.OutputUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorRequestBuilder extends StandardRequestBuilder<ValidatorRequestBuilder,ValidatorRequest> {
    //Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorRequestBuilder.class);

    /**
     * The constructor is private, so instances are only obtained through builder().
     */
    private ValidatorRequestBuilder(){
        super();
    }

    public static ValidatorRequestBuilder builder(){
        return new ValidatorRequestBuilder();
    }

    /**
     * Returning this concrete type lets the fluent setters inherited from StandardRequestBuilder
     * chain into build() without a cast.
     */
    @Override
    protected ValidatorRequestBuilder getThis() {
        return this;
    }

    /**
     * Each CliPreconditions call below pairs a condition with an exception code and a message that
     * includes the raw arguments, and that code and message are used when the condition is false.
     */
    @Override
    public ValidatorRequest build() {
        LOGGER.info("Build validator request");

        //Parse
        ParseResults parseResults = getParseResults();

        //Validate common args
        validate();

        //Report
        DataSourceInfo reportData = OutputUtils.getReportFile(parseResults,
                FormatType.EXCEL.toDefaultFileName("pinnacle21-report"));

        //Populate Output DataSource
        DataSourceInfo output;
        // Whether an output argument was supplied decides which of the three output destinations
        // is used.
        boolean hasOutput = parseResults.getCliParameters().getOutput().isProvided();

        // With no output argument the result goes to standard output, and it reuses the report's
        // encoding so both are written with the same encoding.
        if(!hasOutput){
            LOGGER.info("No output provided. Report URL will be written to standard output");
            //Set STDOUT as the output
            output = DataSourceInfo.builder()
                    .setDataSource(new StdSource(StandardInputOutput.OUT))
                    .setEncoding(reportData.getEncoding())
                    .build();
        }else{
            //Create Output File from dataSource
            DataSource ds = DataSources.toDataSource(parseResults.getCliParameters().getOutput(), Input.asBool(false));
            // A BROWSER-schema output is kept as given and tagged with a calculated BROWSER
            // format. Any other schema is replaced by a JSON file under the output location, whose
            // default name is built from "url", and its folder must be created successfully or the
            // build stops.
            if(ds.getSchema() == Schema.BROWSER){
                //Honor Output as a URL
                output =  DataSourceInfo.builder()
                        .setEncoding(reportData.getEncoding())
                        .setDataSource(ds)
                        .setFormat(Input.asCalculated(FormatType.BROWSER))
                        .build();
            }else{
                //Create File with name as url within the output dir
                output = OutputUtils.getOutputFileBuilder(getParseResults(), FormatType.JSON.toDefaultFileName("url"))
                        .build();

                //Create Directory For output
                CliPreconditions.checkState(DataSources.makeDataSource(output.getDataSource()),
                        SystemExceptions.FAILED_OUTPUT_DIR,
                        String.format("Failed to create output folder=%s", DataSources.toFolder(output.getDataSource()).getAbsolutePath()));
            }
        }

        //Verify report
        CliPreconditions.checkState(reportData.isValid(),
                ValidationExceptions.REQUIRED_REPORT_FILE,
                    String.format("Report file is required to run validation. args=%s", getParseResults().getInput()));

        //Create Directory For Report
        CliPreconditions.checkState(DataSources.makeDataSource(reportData.getDataSource()),
                SystemExceptions.FAILED_OUTPUT_DIR,
                    String.format("Failed creating output folder for report file=%s. args=%s",
                            reportData.getDataSource().getAbsolutePath(), getParseResults().getInput()));

        //Data Package
        DataPackage dataPackage = getDataPackageBuilder()
                .setReportSource(reportData)
                .setOutput(output)
                .setDefine(InputUtils.getDefineSourceFile(parseResults).getDataSource())
                .build();

        //Verify Source
        CliPreconditions.checkProvided(dataPackage.getSource(),
                ValidationExceptions.REQUIRED_DATASOURCE,
                    String.format("Data source is required for validation but missing. args=%s", getParseResults().getInput()));

        //Verify AscpPath
        Path ascpPath = dataPackage.getAscpPath();
        // A null ASCP path is accepted. Otherwise Files.isRegularFile is false both for a
        // directory and for a path that does not exist, so either case is rejected.
        CliPreconditions.checkState(ascpPath == null || Files.isRegularFile(ascpPath),
                ValidationExceptions.INVALID_ASCP_PATH,
                    "ASCP Path must be a file, not a directory.");

        //Build Request
        ValidatorRequest request = new ValidatorRequest(dataPackage);
        // The request is only logged and returned after every check above has passed.
        LOGGER.info("Running Enterprise for args={}", getParseResults().getInput());
        return request;
    }
}
