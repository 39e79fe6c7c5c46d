package net.belvelor.core.utils.jar;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public final class JarUtils {

    private JarUtils() {
    }

    /**
     * @return the directory of the jar the class is loaded from, or its classes directory.
     */
    public static File getAppPath(Class<?> cls) {
        final File location = getLocation(cls);
        // A jar location is a file, so its folder is returned; a classes directory is returned as
        // is.
        return location.isFile() ? location.getAbsoluteFile().getParentFile() : location;
    }

    /**
     * @return the path of the jar the class is loaded from, or null when it is not loaded from a jar.
     */
    public static String getJarFile(Class<?> cls) {
        final File location = getLocation(cls);
        return location.isFile() ? location.getAbsolutePath() : null;
    }

    /**
     * @return true if the artifact path lies in the {@code lib} folder under {@code root}.
     */
    public static boolean isKeepArtifact(String root, String lib, String input) {
        // The trailing slash keeps a sibling such as lib2 from matching lib; e.g. root /app and
        // lib lib give /app/lib/. If concat cannot join the paths it returns null, and nothing
        // matches.
        final String folder = StringUtils.appendIfMissing(FilenameUtils.separatorsToUnix(FilenameUtils.concat(root, lib)), "/");
        return StringUtils.startsWith(FilenameUtils.separatorsToUnix(input), folder);
    }

    private static File getLocation(Class<?> cls) {
        final URL url = cls.getProtectionDomain().getCodeSource().getLocation();
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return new File(url.getPath());
        }
    }
}
