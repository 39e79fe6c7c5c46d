package net.sollatro.oce.model.datasource;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FolderDS extends AbstractFileDS {

    public FolderDS(File folder, boolean cleanup) {
        super(folder, cleanup);
        if (cleanup) {
            // a cleanup folder (the temp working folder) is deleted with its content when the JVM exits
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(folder)));
        }
    }

    @Override
    public int getCount() {
        // Counts regular files in all subfolders, but not directories. Returns 0 if the folder is
        // gone or the path is a file.
        return getFile().isDirectory() ? FileUtils.listFiles(getFile(), null, true).size() : 0;
    }
}
