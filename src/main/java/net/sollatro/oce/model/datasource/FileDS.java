/*
 * Data source for a single file; all of its behavior comes from AbstractFileDS.
 */
package net.sollatro.oce.model.datasource;

import java.io.File;

public class FileDS extends AbstractFileDS {

    public FileDS(String fileName, boolean cleanup) {
        super(fileName, cleanup);
    }

    public FileDS(File file, boolean cleanup) {
        super(file, cleanup);
    }
}
