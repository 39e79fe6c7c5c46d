/*
 * Resolves the report and output files named on the command line into DataSourceInfo builders.
 * Both go through toFileBuilder, which makes the path absolute and normalized, appends the default
 * file name to a folder, requires the parent folder unless path creation was requested, and
 * carries over a given encoding. getReportFile adds the Excel format and cutoff, and returns an
 * info with no data source when --report is absent.
 */
package net.sollatro.oce.utils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datasource.FileDS;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.model.input.ParseResults;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public final class OutputUtils {
    private OutputUtils() {}

    /**
     * Report file from --report; a folder gets the default file name.
     * @return an invalid info when --report is not given
     */
    public static DataSourceInfo getReportFile(ParseResults parseResults, String defaultFileName) {
        CliParameters params = parseResults.getCliParameters();
        if (!params.getReport().isProvided()) {
            // Nothing is set on this builder, so the result holds no data source.
            return DataSourceInfo.builder().build();
        }
        return toFileBuilder(params, params.getReport().get(), defaultFileName)
                .setFormat(FormatType.EXCEL)
                .setCutoff(params.getReportCutoff())
                .build();
    }

    /**
     * Output file from --output (the working directory when not given); a folder gets the default file name.
     */
    public static DataSourceInfo.Builder getOutputFileBuilder(ParseResults parseResults, String defaultFileName) {
        CliParameters params = parseResults.getCliParameters();
        return toFileBuilder(params, params.getOutput().get(), defaultFileName);
    }

    private static DataSourceInfo.Builder toFileBuilder(CliParameters params, String path, String defaultFileName) {
        // A null path becomes the empty string, which resolves to the working directory and so
        // receives the default file name.
        File file = Paths.get(StringUtils.defaultString(path)).toAbsolutePath().normalize().toFile();
        // A path without an extension is taken as a folder even if it does not exist, so
        // out/report becomes out/report/<default name>.
        if (file.isDirectory() || FilenameUtils.getExtension(file.getName()).isEmpty()) {
            file = new File(file, defaultFileName);
        }
        // The folder is only checked here, never created; a failed check raises INVALID_PATH.
        CliPreconditions.checkState(file.getParentFile().isDirectory() || params.isPathCreationRequested(),
                SystemExceptions.INVALID_PATH,
                String.format("Folder %s does not exist. Use --create.path to create it.", file.getParent()));

        DataSourceInfo.Builder builder = DataSourceInfo.builder().setDataSource(new FileDS(file, false));
        Input<Charset> encoding = params.getEncoding();
        // The encoding is set only when given, leaving the builder's own default otherwise.
        if (encoding.isProvided()) {
            builder.setEncoding(encoding);
        }
        return builder;
    }
}
