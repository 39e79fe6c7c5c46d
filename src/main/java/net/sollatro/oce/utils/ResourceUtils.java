/*
 * Process-wide singleton that owns this run's temp working folder and deletes folders on request.
 * The folder is created on the first getTempDir call and cached, either in the JVM temp location
 * or under the working directory's "tmp" folder. setUseLocalTempDir therefore only takes effect if
 * it is called before that first call. Integrations builds its own subfolder inside this folder.
 */
package net.sollatro.oce.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.FolderDS;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helper class that provides access to the temporary working directory and folder cleanup.
 */
public final class ResourceUtils {
  public static final String DICTIONARIES_FOLDER = "dictionaries";

  /** This is the temporary working folder for this CLI execution. */
  private File tempDir = null;

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceUtils.class);
  /**
   * Read only when the folder is first created; changing it later does not move the cached folder.
   */
  private boolean useLocalTempDir = false;

  /** Create tempDir with the selected preference (local over global) */
  private File createTempDir() {
    if (!useLocalTempDir) {
      File result;
      try {
        // The default mode uses a JVM temp directory with a random long as its name prefix.
        result = Files.createTempDirectory(String.valueOf(RandomUtils.nextLong())).toFile();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      LOGGER.trace("Using temporary location {} provided by the JVM", result);
      return result;
    }

    String workingDir = System.getProperty("user.dir");
    LOGGER.info("Using the current working directory for temp files {}", workingDir);

    Path rootDir = Paths.get(workingDir);
    LOGGER.info("Contents of current working directory {}", rootDir.iterator());
    try {
      // Permissions of the working directory are only logged, and only on Unix; a failure to read
      // them is logged and does not stop creation.
      if (SystemUtils.IS_OS_UNIX) {
        Set<PosixFilePermission> startingPermissions =
            Files.getPosixFilePermissions(Paths.get(workingDir));
        for (PosixFilePermission p : startingPermissions) {
          LOGGER.info("Temp folder permissions: {}, {}", p.name(), p.ordinal());
        }
      }
    } catch (IOException e) {
      LOGGER.error("Could not retrieve permissions on temp folder", e);
    }
    if (rootDir.toFile().exists()) {
      try {
        // Creates "tmp/cli" plus the current millis under the working directory; forceMkdir also
        // creates the missing "tmp" parent.
        Path tempDir = rootDir.resolve("tmp").resolve("cli" + System.currentTimeMillis());
        FileUtils.forceMkdir(tempDir.toFile());
        return tempDir.toFile();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }

    } else {
      // Local mode needs the working directory to exist; otherwise the first getTempDir call
      // fails.
      throw new IllegalStateException("Directory does not exist: " + rootDir.toString());
    }
  }

  private ResourceUtils() {}

  /**
   * Double-checked lazy creation; instance is volatile so the unlocked read sees a fully built
   * object.
   */
  public static ResourceUtils getResourceUtils() {
    ResourceUtils tmp = instance;
    if (tmp != null)
      return tmp;
    synchronized (ResourceUtils.class) {
      if (instance == null) {
        instance = new ResourceUtils();
      }
      return instance;
    }
  }

  public void setUseLocalTempDir(final boolean useLocalTempDir) {
    this.useLocalTempDir = useLocalTempDir;
  }

  private static volatile ResourceUtils instance;

  /**
   * The first call creates the folder and every later call returns the same File.
   */
  public File getTempDir() {
    if (tempDir == null) {
      tempDir = createTempDir();
      new FolderDS(tempDir, true);
    }
    return tempDir;
  }

  /** Convenience function for deleting unneeded folders safely. */
  public static void cleanup(final boolean clean, final List<DataSource> folders) {
    if (clean) {
      for (DataSource folder : folders) {
        try {
          if (DataSources.exists(folder)) {
            FileUtils.forceDelete(DataSources.toFile(folder));
          }
        } catch (Exception e) {
          LOGGER.error("Failed to clean folder {}", folder, e);
        }
      }
    }
  }
}
