/*
 * Packs file-based data sources into one "data.zip" under a temporary directory for upload. Each
 * source is added through a ZipArchiver that applies the context's file filter. A source that is
 * itself a .zip is first extracted to a folder under the same temporary directory, so the filter
 * reaches the files inside it. Extraction also records in the shared context when a define.xml
 * file turns up. Duplicate-entry failures skip a source, while other failures, or a result with no
 * files, raise a CLIException.
 */
package net.sollatro.oce.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.FolderDS;
import net.sollatro.oce.model.input.Input;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

    private static final FileFilter NULL_FILE_FILTER = f -> true;

    private ZipUtils() {}

    static File zipDataSources(List<DataSource> sources, File tempDir, DataSources.DataSourceContext context) {
        File zipFile = new File(tempDir, "data.zip");
        LOGGER.info("Zipping data for upload into a file '{}'", zipFile.getAbsolutePath());
        // The filter is looked up on each call, and a null filter from the context accepts every
        // file.
        Predicate<Path> archiveFilter = p -> ObjectUtils.defaultIfNull(context.getFileFilter(), NULL_FILE_FILTER).accept(p.toFile());
        long fileCount = 0;
        try (ZipArchiver archiver = new ZipArchiver(getZipStream(zipFile.toPath()), archiveFilter)) {
            for (DataSource ds : sources) {
                // only file-based data sources can be zipped
                if (!DataSources.COMBINABLE.contains(ds.getSchema())) {
                    // A single non-combinable source aborts the whole run, and the message lists
                    // all sources rather than only the one that failed.
                    throw new CLIException(ValidationExceptions.MISSING_DATA_SOURCE,
                        String.format("Cannot zip non-file data sources=%s", sources));
                }
                //unzip if datasource is .zip. This is to filter out files from .zip
                if (FilenameUtils.getExtension(ds.getAbsolutePath()).equalsIgnoreCase("zip")) {
                    // The zip source is swapped for a folder source. For example, "/in/study.zip"
                    // is extracted to tempDir/study, and that folder is what gets archived.
                    ds = unzip(Paths.get(ds.getAbsolutePath()), tempDir.toPath(), context);
                }
                Path path = Paths.get(ds.getAbsolutePath());
                try {
                    // The value returned by put is added to the running total that is checked
                    // after the archive is closed.
                    fileCount += archiver.put(path);
                } catch (UncheckedIOException ex) {
                    // On a duplicate entry, only the rest of this source is skipped and the loop
                    // goes on to the next source. Any other I/O failure stops the whole run.
                    if (isDuplicateEntryException(ex)) {
                        // skip due to duplicate entry
                        LOGGER.warn("Skipping file '{}' from zip due to error (likely duplicate).", path);
                    } else {
                        throw new CLIException(SystemExceptions.FAILED_COPY_SOURCE,
                            String.format("Failed to zip data sources=%s to zipFile=%s",
                                sources, zipFile.getAbsolutePath()), ex);
                    }
                }
            }
        }
        // A zero total means every source was empty or had all of its files filtered out.
        if (fileCount == 0) {
            throw new CLIException(SystemExceptions.FAILED_COPY_SOURCE,
                String.format("Failed to zip data sources=%s to zipFile=%s. No files found",
                    sources, zipFile.getAbsolutePath()));
        }
        LOGGER.info("Zipping completed. Total number of files {}", fileCount);
        return zipFile;
    }

    private static DataSource unzip(Path zip, Path destination, DataSources.DataSourceContext context) {
        Path extractLocation;
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            extractLocation = destination.resolve(FilenameUtils.getBaseName(zip.toString()));
            Files.createDirectories(extractLocation);
            Enumeration<? extends ZipEntry> entries = zf.entries();

            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                // This check runs for every entry, directories included, before the path check
                // below.
                if (isDefineSourceDataFile(entry, context)) {
                    context.withDefineSource(Input.asCalculated(DefineSourceType.DATA_FILE));
                }
                if (!entry.isDirectory()) {
                    Path entryExtractLocation = extractLocation.resolve(entry.getName());
                    // never write outside the extract location
                    if (!entryExtractLocation.normalize().startsWith(extractLocation.normalize())) {
                        LOGGER.warn("Skipping zip entry '{}' outside of the extract location.", entry.getName());
                        continue;
                    }
                    Path parent = entryExtractLocation.getParent();
                    // Archives may list files without separate directory entries, so missing
                    // parent folders are created here.
                    if (parent != null && Files.notExists(parent)) {
                        Files.createDirectories(parent);
                    }
                    // REPLACE_EXISTING lets a repeated extraction into the same folder overwrite
                    // earlier files instead of failing.
                    Files.copy(
                        zf.getInputStream(entry),
                        entryExtractLocation,
                        StandardCopyOption.REPLACE_EXISTING)
                    ;
                }
            }
        } catch (IOException ex) {
            // Any I/O failure while opening or extracting the zip becomes a FAILED_COPY_SOURCE
            // error.
            throw new CLIException(SystemExceptions.FAILED_COPY_SOURCE,ex );
        }
        // create new folder data source at the extract location
        return new FolderDS(extractLocation.toFile(), false);
    }

    private static boolean isDefineSourceDataFile(ZipEntry entry, DataSources.DataSourceContext context) {
        // The match is a case-insensitive suffix, so "meta/Define.XML" counts. It only applies
        // while the context's define source type is not yet provided.
        return entry.getName().toLowerCase().endsWith("define.xml") && !context.getDefineSourceType()
                                                                               .isProvided();
    }

    private static ZipOutputStream getZipStream(Path p) {
        try {
            // Entry names are written as UTF-8. The checked IOException is wrapped so this call
            // can sit inside the try-with-resources header of zipDataSources.
            return new ZipOutputStream(IOUtils.buffer(Files.newOutputStream(p)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static boolean isDuplicateEntryException(UncheckedIOException ex) {
        // Both conditions must hold: the cause must be a ZipException, and the wrapper's message
        // must contain "duplicate entry".
        return ex.getCause() instanceof ZipException && ex.getMessage().contains("duplicate entry");
    }
}
