/*
 * Turns path strings into DataSource objects and decides how a job's sources are packed. No source
 * gives DataSource.EMPTY. FILE and ASPERA sources headed for upload are zipped into one AsperaDS.
 * One source otherwise stays as it is, and several become a MultiSource. The private listFiles
 * walks a source, recursing into MultiSource parts and reading a folder one level deep, and feeds
 * both define detection and format detection. Other helpers map sources to java.io.File for
 * copying, folder creation and existence checks. getDataSources sets the temp folder choice on the
 * shared ResourceUtils that the zip and copy steps read, so it belongs before them.
 */
package net.sollatro.oce.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.belvelor.core.utils.jar.JarUtils;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.CLIExceptionCode;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.datasource.AbstractFileDS;
import net.sollatro.oce.model.datasource.AsperaDS;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.FileDS;
import net.sollatro.oce.model.datasource.FolderDS;
import net.sollatro.oce.model.datasource.MultiSource;
import net.sollatro.oce.model.datasource.Schema;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Data source helpers. No logger here: getLogFile() runs while logback configures itself.
 */
public final class DataSources {

    /**
     * Schemas whose sources may be zipped together for upload; a single source outside this set
     * stops the whole list from being zipped.
     */
    public static final Set<Schema> COMBINABLE = Collections.unmodifiableSet(EnumSet.of(Schema.FILE, Schema.ASPERA));

    /**
     * Log base name used when the jar's base name is blank.
     */
    private static final String DEVELOPMENT_JAR_NAME = "enterprise-cli";

    private static final String DEFINE_XML = "define.xml";

    private static final DataSources INSTANCE = new DataSources();

    private DataSources() {}

    /**
     * Each call overwrites the shared temp folder flag, with null counting as false, and the same
     * instance comes back every time.
     */
    public static DataSources getDataSources(Boolean useLocalTempDir) {
        ResourceUtils.getResourceUtils().setUseLocalTempDir(BooleanUtils.isTrue(useLocalTempDir));
        return INSTANCE;
    }

    /**
     * Builds <app path>/logs/<jar base name>.log, so validator.jar gives logs/validator.log and a
     * blank base name gives logs/enterprise-cli.log; the file itself is neither created nor
     * checked.
     */
    public static String getLogFile() {
        String jarName = FilenameUtils.getBaseName(JarUtils.getJarFile(DataSources.class));
        File logDir = new File(JarUtils.getAppPath(DataSources.class), "logs");
        return new File(logDir, StringUtils.defaultIfBlank(jarName, DEVELOPMENT_JAR_NAME) + ".log").getAbsolutePath();
    }

    /**
     * Keeps the order of the paths and gives every source the same cleanup flag.
     */
    public static List<DataSource> toDataSourceList(List<String> paths, boolean cleanup) {
        return paths.stream().map(path -> Schema.toDataSource(path, cleanup)).collect(Collectors.toList());
    }

    public static DataSource toDataSource(Input<String> path, Input<Boolean> cleanup) {
        return Schema.toDataSource(path, cleanup.get());
    }

    /**
     * Branch order matters: the upload test comes before the size test, so even one local file is
     * zipped when uploading, while two local files without upload become a MultiSource of 2. The
     * context's define type wins over the user's whenever it is not null.
     */
    public static DataSourceInfo toDataSource(List<DataSource> sources, DataSourceContext context,
                                              Input<DefineSourceType> userDefine) {
        DataSource dataSource;

        if (sources.isEmpty()) {
            dataSource = DataSource.EMPTY;
        } else if (context.isUpload() && sources.stream().allMatch(ds -> COMBINABLE.contains(ds.getSchema()))) {
            // local sources are zipped into one file that is uploaded with Aspera
            dataSource = new AsperaDS(ZipUtils.zipDataSources(sources, ResourceUtils.getResourceUtils().getTempDir(), context));
        } else if (sources.size() == 1) {
            dataSource = sources.get(0);
        } else {
            dataSource = new MultiSource(sources);
        }

        return DataSourceInfo.builder()
                .setDataSource(dataSource)
                .setDefineSourceType(ObjectUtils.defaultIfNull(context.getDefineSourceType(), userDefine))
                .build();
    }

    /**
     * Gives DATA_FILE as soon as any listed file name ends in define.xml, ignoring case, so
     * study-DEFINE.XML also counts; folders are searched one level deep.
     */
    public static DefineSourceType getDefineSourceType(List<DataSource> sources) {
        return sources.stream().flatMap(DataSources::listFiles).anyMatch(DataSources::isDefine)
                ? DefineSourceType.DATA_FILE
                : DefineSourceType.NO_DEFINE;
    }

    /**
     * Collects the distinct format types of all file extensions and returns one only when exactly
     * one is found. {dm.xpt, ae.xpt} gives the xpt type, {dm.xpt, notes.txt} gives two entries and
     * UNKNOWN_FORMAT, and an empty folder gives an empty set and UNKNOWN_FORMAT. With skipDefine,
     * define.xml is left out so it is not counted as a second format.
     */
    public static FormatType determineSourceFormatType(DataSource dataSource, boolean skipDefine) {
        Set<FormatType> formats = listFiles(dataSource)
                .filter(file -> !skipDefine || !isDefine(file))
                .map(file -> toFormatType(FilenameUtils.getExtension(file.getName())))
                .collect(Collectors.toSet());

        return formats.size() == 1 ? formats.iterator().next() : FormatType.UNKNOWN_FORMAT;
    }

    public static DataSource lookupDir(String name, boolean create) {
        File dir = new File(JarUtils.getAppPath(DataSources.class), name);

        // mkdirs runs only when the folder is missing and create is true; a plain file of that
        // name fails both tests and yields EMPTY.
        if (dir.isDirectory() || (create && dir.mkdirs())) {
            return new FolderDS(dir, false);
        }

        return DataSource.EMPTY;
    }

    public static void validate(File file, CLIExceptionCode code, String message) {
        // Checks existence only, so a folder also passes.
        if (!file.exists()) {
            throw new CLIException(code, message);
        }
    }

    public static boolean isDirectory(DataSource dataSource) {
        // False for any source not backed by a local file.
        return dataSource instanceof AbstractFileDS && ((AbstractFileDS) dataSource).getFile().isDirectory();
    }

    public static boolean exists(DataSource dataSource) {
        return dataSource instanceof AbstractFileDS && ((AbstractFileDS) dataSource).getFile().exists();
    }

    public static boolean isValid(DataSource dataSource) {
        // EMPTY is rejected by identity before the source's own isValid is asked.
        return dataSource != null && dataSource != DataSource.EMPTY && dataSource.isValid();
    }

    public static DataSource copyDataSource(DataSource dataSource, String newName) {
        // The copy lands in the shared temp folder under newName, replacing any file already
        // there.
        File target = new File(ResourceUtils.getResourceUtils().getTempDir(), newName);

        try {
            FileUtils.copyFile(toFile(dataSource), target);
        } catch (IOException ex) {
            // Every IOException is wrapped with the FAILED_COPY_DEFINE_XML code, whatever file was
            // being copied.
            throw new CLIException(SystemExceptions.FAILED_COPY_DEFINE_XML,
                    String.format("Failed to copy %s to %s", dataSource.getAbsolutePath(), target.getAbsolutePath()), ex);
        }

        return new FileDS(target, true);
    }

    public static boolean makeDataSource(DataSource dataSource) {
        // Sources not backed by a local file need no folder and count as ready.
        if (!(dataSource instanceof AbstractFileDS)) {
            return true;
        }

        File folder = toFolder(dataSource);
        // True when the parent folder exists or was just created, false when mkdirs fails.
        return folder.isDirectory() || folder.mkdirs();
    }

    public static File toFolder(DataSource dataSource) {
        // getAbsoluteFile comes first so a bare name such as r.xlsx yields the working directory
        // instead of a null parent.
        return toFile(dataSource).getAbsoluteFile().getParentFile();
    }

    public static File toFile(DataSource dataSource) {
        // Sources not backed by a local file are mapped through their absolute path string.
        return dataSource instanceof AbstractFileDS
                ? ((AbstractFileDS) dataSource).getFile()
                : new File(dataSource.getAbsolutePath());
    }

    public static File toFile(DataSourceInfo dataSourceInfo) {
        return toFile(dataSourceInfo.getDataSource());
    }

    private static Stream<File> listFiles(DataSource dataSource) {
        if (dataSource instanceof MultiSource) {
            // MultiSource parts are flattened recursively, so nested groups reach single files.
            return ((MultiSource) dataSource).getSources().stream().flatMap(DataSources::listFiles);
        }

        File file = toFile(dataSource);
        // A folder yields only the regular files directly inside it; File.listFiles returns null
        // on an I/O error, which nullToEmpty turns into an empty stream. Anything else, a missing
        // path included, yields exactly one file.
        return isDirectory(dataSource) ? Stream.of(ArrayUtils.nullToEmpty(file.listFiles(File::isFile), File[].class)) : Stream.of(file);
    }

    private static boolean isDefine(File file) {
        return StringUtils.endsWithIgnoreCase(file.getName(), DEFINE_XML);
    }

    private static FormatType toFormatType(String extension) {
        try {
            // Unknown extensions map to UNKNOWN_FORMAT instead of ending the scan with an
            // exception.
            return FormatType.fromValue(extension);
        } catch (CLIException ex) {
            return FormatType.UNKNOWN_FORMAT;
        }
    }

    /**
     * Mutable settings for toDataSource built by chaining: context() starts with false flags and
     * null fields, and each with method sets one field and returns the same object.
     */
    public static class DataSourceContext {

        private boolean upload;

        private boolean cleanup;

        private FileFilter fileFilter;

        private StandardType type;

        private Input<DefineSourceType> defineSourceType;

        public static DataSourceContext context() {
            return new DataSourceContext();
        }

        public DataSourceContext withUpload(boolean upload) {
            this.upload = upload;
            return this;
        }

        public DataSourceContext withCleanup(boolean cleanup) {
            this.cleanup = cleanup;
            return this;
        }

        public DataSourceContext withFileFilter(FileFilter fileFilter) {
            this.fileFilter = fileFilter;
            return this;
        }

        public DataSourceContext withType(StandardType type) {
            this.type = type;
            return this;
        }

        public DataSourceContext withDefineSource(Input<DefineSourceType> defineSourceType) {
            this.defineSourceType = defineSourceType;
            return this;
        }

        public boolean isUpload() {
            return upload;
        }

        public FileFilter getFileFilter() {
            return fileFilter;
        }

        public Input<DefineSourceType> getDefineSourceType() {
            return defineSourceType;
        }
    }
}
