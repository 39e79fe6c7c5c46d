/*
 * Holds the application path, the lib folder name and a working directory beneath them.
 * getLibFolder works these out from where the versioned class was loaded. The proxy's own
 * directory overrides that location when one is set, and the working directory is created if it
 * does not exist.
 */
package net.belvelor.core.model;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import net.belvelor.core.proxy.ProxyUtils;
import net.belvelor.core.proxy.ProxyVersionedInterface;
import net.belvelor.core.utils.BootstrapFileUtils;
import net.belvelor.core.utils.jar.JarUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibFolder {
    private final static Logger LOGGER = LoggerFactory.getLogger(LibFolder.class);

    private final File tempDir;
    private final File appPath;
    private final String libFolder;

    public LibFolder(File tempDir, File appPath, String libFolder) {
        this.tempDir = tempDir;
        this.appPath = appPath;
        // A null or blank name falls back to "lib", the same default that getLibFolder uses.
        this.libFolder = StringUtils.defaultIfBlank(libFolder, "lib");
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getAppPath() {
        return appPath;
    }

    public String getLibFolder() {
        return libFolder;
    }

    public File asLibFolder() {
        return new File(appPath, libFolder);
    }

    public static LibFolder getLibFolder(ProxyVersionedInterface versionInfo){
        File appPath = JarUtils.getAppPath(versionInfo.getClass());

        // When the class is not running from a jar, the parent of the reported path is used
        // instead.
        if (!JarUtils.isRunningJar(versionInfo.getClass())) {
            appPath = appPath.getParentFile();
        }

        String libFolder = "lib";
        // A set directory takes priority: its name becomes the lib folder and its parent becomes
        // the app path.
        if (versionInfo.getDir() != null) {
            libFolder = versionInfo.getDir().getName();
            appPath = versionInfo.getDir().getParentFile();
        }

        File tempDir = new File(appPath, ProxyUtils.getPath(libFolder, versionInfo.getPath()));
        try {
            BootstrapFileUtils.forceMkdir(tempDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create lib directory {}", tempDir.getAbsolutePath(), e);
            tempDir = Files.createTempDir();
        }

        return new LibFolder(tempDir, appPath, libFolder);
    }
}
