package net.sollatro.oce.model.datasource;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Standard input or output of the process; closing its streams leaves System.in/System.out open.
 */
public class StdSource extends AbstractDataSource {

    private final StandardInputOutput type;

    public StdSource(StandardInputOutput type) {
        this.type = type;
    }

    @Override
    public boolean isValid() {
        return type != null;
    }

    @Override
    public String getAbsolutePath() {
        return "std://" + type.getValue().toLowerCase();
    }

    @Override
    public Schema getSchema() {
        return Schema.STD;
    }

    @Override
    public boolean isCleanup() {
        return false;
    }

    @Override
    public InputStream getInputStream() {
        // The close shield lets callers use try-with-resources without closing System.in for the
        // rest of the process.
        return CloseShieldInputStream.wrap(System.in);
    }

    @Override
    public OutputStream getOutputStream() {
        // Likewise, later writes to System.out still work after a writer closes this stream.
        return CloseShieldOutputStream.wrap(System.out);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("type", type)
                .append("schema", getSchema())
                .build();
    }
}
