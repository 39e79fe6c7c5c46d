/*
 * Common view of an input or output location, whether a local file, a folder, a remote address, a
 * standard stream or several sources together, with EMPTY for an absent one.
 */
package net.sollatro.oce.model.datasource;

import java.io.InputStream;
import java.io.OutputStream;

public interface DataSource {

    /**
     * Absent source: it is invalid, has an empty path and a count of zero, and its streams throw
     * as inherited from AbstractDataSource.
     */
    DataSource EMPTY = new AbstractDataSource() {

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getAbsolutePath() {
            return "";
        }

        @Override
        public Schema getSchema() {
            return Schema.EMPTY;
        }

        @Override
        public boolean isCleanup() {
            return false;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public String toString() {
            return "EMPTY";
        }
    };

    boolean isValid();

    String getAbsolutePath();

    Schema getSchema();

    int getCount();

    boolean isCleanup();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
