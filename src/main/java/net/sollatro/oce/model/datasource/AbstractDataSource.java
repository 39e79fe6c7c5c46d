/*
 * Defaults shared by data sources: a count of one, and stream accessors that throw
 * UnsupportedOperationException naming the source, for subclasses that do not override them.
 */
package net.sollatro.oce.model.datasource;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractDataSource implements DataSource {

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException(String.format("No input stream for data source %s", this));
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException(String.format("No output stream for data source %s", this));
    }
}
