/*
 * Classifies a path string by its prefix and turns it into the matching DataSource. fromPath tests
 * the constants in declaration order, returns the first whose case-insensitive prefix matches, and
 * falls back to FILE. toDataSource then strips that prefix and builds the source type for the
 * schema.
 */
package net.sollatro.oce.model.datasource;

import java.io.File;
import java.util.regex.Pattern;

import net.sollatro.oce.model.input.Input;

import org.apache.commons.lang3.StringUtils;

public enum Schema {

    EMPTY(null),
    ASPERA("aspera://"),
    URL("https?://"),
    ENTERPRISE("enterprise://"),
    BROWSER("browser(://|$)"),
    STD("std://"),
    // any other "scheme://" prefix, e.g. lsaf://
    REMOTE("[a-z][a-z0-9+.-]+://"),
    FILE(null),
    MULTI_SOURCE(null);

    private final Pattern prefix;

    Schema(String prefix) {
        // The leading ^ means the scheme must open the path; constants without a prefix are never
        // chosen by fromPath.
        this.prefix = prefix == null ? null : Pattern.compile("^" + prefix, Pattern.CASE_INSENSITIVE);
    }

    public boolean isRemote() {
        return this == REMOTE || this == URL;
    }

    public boolean isUpload() {
        return this == ASPERA;
    }

    public static Schema fromPath(String path) {
        if (StringUtils.isBlank(path)) {
            return EMPTY;
        }

        for (Schema schema : values()) {
            if (schema.prefix != null && schema.prefix.matcher(path).find()) {
                return schema;
            }
        }

        return FILE;
    }

    public static DataSource toDataSource(Input<String> path, boolean cleanup) {
        return path.isProvided() ? toDataSource(path.get(), cleanup) : DataSource.EMPTY;
    }

    public static DataSource toDataSource(String path, boolean cleanup) {
        Schema schema = fromPath(path);
        String rest = schema.prefix == null ? path : schema.prefix.matcher(path).replaceFirst("");

        switch (schema) {
            case EMPTY:
                return DataSource.EMPTY;
            case ASPERA:
                return new AsperaDS(rest);
            case URL:
            case REMOTE:
                // Remote sources keep the full path, scheme included, not the stripped rest.
                return RemoteSource.builder().setRemote(path).setSchema(schema).setCleanup(cleanup).build();
            case BROWSER:
                return new BrowserSource(StringUtils.trimToNull(rest));
            case ENTERPRISE:
                return new EnterpriseSource(EnterpriseSourceType.fromValue(rest));
            case STD:
                return new StdSource(StandardInputOutput.fromValue(rest));
            default:
                File file = new File(path);
                // The disk is checked here: an existing directory becomes a FolderDS, and anything
                // else, including a path that does not exist yet, becomes a FileDS.
                return file.isDirectory() ? new FolderDS(file, cleanup) : new FileDS(file, cleanup);
        }
    }
}
