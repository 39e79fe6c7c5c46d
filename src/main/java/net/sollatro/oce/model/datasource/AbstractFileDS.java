/*
 * Data source backed by one local path, file or folder, that opens NIO streams on it and reports
 * the FILE schema. The cleanup flag is only stored here, and callers read it through isCleanup.
 */
package net.sollatro.oce.model.datasource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractFileDS extends AbstractDataSource {

    private final File file;

    private final boolean cleanup;

    protected AbstractFileDS(String fileName, boolean cleanup) {
        this(new File(fileName), cleanup);
    }

    protected AbstractFileDS(File file, boolean cleanup) {
        this.file = file;
        this.cleanup = cleanup;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean isValid() {
        // Only the file's presence is checked, not whether it exists on disk.
        return file != null;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public Schema getSchema() {
        return Schema.FILE;
    }

    @Override
    public boolean isCleanup() {
        return cleanup;
    }

    @Override
    public InputStream getInputStream() {
        try {
            // IOException is rethrown unchecked because the DataSource methods declare no checked
            // exceptions.
            return Files.newInputStream(file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            // With no open options, Files.newOutputStream creates the file, or truncates an
            // existing one to zero length.
            return Files.newOutputStream(file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("file", getAbsolutePath())
                .append("schema", getSchema())
                .append("cleanup", cleanup)
                .build();
    }
}
