/*
 * Uploads a data package through Aspera and reports progress to a caller-supplied listener.
 * asperaUpload builds upload options from the validator's upload response and the package, then
 * creates a stateful status callback and passes both to the Manager. The callback sets session
 * flags, counts completed files, throws on error statuses and turns every status into a
 * ProcessEvent. A shared "integrations" folder, created lazily under the ResourceUtils temp dir,
 * serves as the Manager's working path. The target rate is chosen by getTransferTargetRate from
 * the package's request and the response's cap.
 */
package net.sollatro.oce.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.belvelor.core.utils.jar.JarUtils;
import net.sollatro.aspera.Manager;
import net.sollatro.aspera.UploadOptionsImpl;
import net.sollatro.integration.IntegrationException;
import net.sollatro.integration.upload.Status;
import net.sollatro.integration.upload.UploadListener;
import net.sollatro.integration.upload.UploadOptions;
import net.sollatro.oce.clients.validator.ValidatorClientUtils;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.ProcessEvent;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.FileDS;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Integrations {

  private static final Logger LOGGER = LoggerFactory.getLogger(Integrations.class);
  /**
   * Cached folder for getTempDir; volatile so the unlocked first read in getTempDir sees a fully
   * built FileDS.
   */
  private static volatile FileDS tempDs = null;

  /**
   * Creates the folder once per JVM with double-checked locking; after the first call the unlocked
   * read returns the cached value without taking the lock.
   */
  private static FileDS getTempDir() {
    FileDS tmp = tempDs;
    if (tmp != null)
      return tmp;
    synchronized (Integrations.class) {
      // Checked again under the lock because another thread may have published the folder between
      // the unlocked read and acquiring the lock.
      if (tempDs == null) {
        File tempDir = new File(ResourceUtils.getResourceUtils().getTempDir(), "integrations");
        // Fall back to a fresh JVM temp directory when the integrations folder can't be created
        try {
          FileUtils.forceMkdir(tempDir);
        } catch (Exception e) {
          LOGGER.debug("Failed to create integrations temp dir", e);
          try {
            tempDir = Files.createTempDirectory(String.valueOf(RandomUtils.nextLong())).toFile();
          } catch (IOException ex) {
            // A failure here leaves asperaUpload as an UncheckedIOException, not a CLIException.
            throw new UncheckedIOException(ex);
          }
        }
        // published once the folder exists
        tempDs = new FileDS(tempDir, true);
      }
      tmp = tempDs;
    }
    return tmp;
  }

  private Integrations() {}

  /**
   * Returns the callback after manager.upload returns, so the caller can read the final counts and
   * flags. An IntegrationException from the upload is rethrown as a CLIException with
   * NETWORK_ERROR that names the source.
   */
  public static UploadListener asperaUpload(
      DataPackage dataPackage,
      UploadDataResponse response,
      Listener<StateEvent<?, ?>> listener) {
    Manager manager = Manager.getInstance(getTempDir().getFile().toPath(), dataPackage.getAscpPath());
    String source = ValidatorClientUtils.getSource(response);

    UploadOptions uploadOptions =
        new UploadOptionsImpl.Builder()
            .withDestination(ValidatorClientUtils.getDestination(response))
            .withEncryption(response.getCipher())
            .withMinimumRateKbps(response.getMinRateKbps())
            .withPolicy(response.getRatePolicy())
            .withRemoteHost(response.getRemoteHost())
            .withRemoteUser(response.getRemoteUser())
            .withSourceFile(source)
            .withTargetRateKbps(getTransferTargetRate(dataPackage, response))
            .withTcpPort(response.getSshPort())
            .withToken(response.getToken())
            .withUdpPort(response.getFaspPort())
            .withProcesses(Runtime.getRuntime().availableProcessors())
            .withLogPath(FilenameUtils.getFullPath(DataSources.getLogFile()))
            .build();

    UploadListener uploadCallback = new UploadListener() {
      // Mutable transfer state, written by status and read through the getters below.
      int fileTransferCount = 0;
      boolean sessionReady = false;
      boolean sessionStopped = false;
      boolean sessionFailed = false;
      boolean transferStarted = false;
      // Captured once when the callback is built, so status compares completed files with the
      // source count at that moment.
      private final int fileCount = dataPackage.getSource().getCount();

      @Override
      public void status(Status status) {
        // Status values are read once into this map so the log lines and the event use the same
        // snapshot.
        Map<String, Object> statusMethodMap = new HashMap<>();
        statusMethodMap.put("getMessage", status.getMessage());
        statusMethodMap.put("getCurrentFile", status.getCurrentFile());
        statusMethodMap.put("getElapsedUSec", status.getElapsedUSec());
        statusMethodMap.put("getErrorReason", status.getErrorReason());
        statusMethodMap.put("getTotalBytes", status.getTotalBytes());
        statusMethodMap.put("getCurrentBytes", status.getCurrentBytes());

        // Runs before the message is checked. With fileCount 2, after the second "File completed"
        // the count is 2, so the next status starts with stopped set; a later start or completion
        // message sets ready again.
        if (fileTransferCount == fileCount) {
          sessionReady = false;
          sessionStopped = true;
        }

        String message = status.getMessage();

        if ("Progress".equalsIgnoreCase(message)) {
          transferStarted = true;
        }

        if ("File started".equals(message)) {
          transferStarted = true;
        }

        // A session start or a file start both mark the session as ready and running.
        if ("Session started".equalsIgnoreCase(message) || "File started".equalsIgnoreCase(message)) {
          LOGGER.info("Aspera session started");
          sessionStopped = false;
          sessionReady = true;
          transferStarted = true;
        } else if ("File completed".equalsIgnoreCase(message)) {
          // Counts completions; when the count reaches fileCount, the whole session is logged as
          // completed.
          fileTransferCount++;
          if (fileTransferCount == fileCount) {
            LOGGER.info("Aspera Session completed.");
          }
          LOGGER.info(
              "Completed file {}. Elapsed time: {}",
              statusMethodMap.get("getCurrentFile"),
              statusMethodMap.get("getElapsedUSec"));
          sessionReady = true;
          sessionStopped = false;
          transferStarted = true;
        } else if ("Session stopped".equalsIgnoreCase(message)) {
          sessionReady = false;
          sessionStopped = true;
          transferStarted = true;
          LOGGER.info(
              "Aspera Session completed. Elapsed time: {}", statusMethodMap.get("getElapsedUSec"));
        } else if ("File error".equalsIgnoreCase(message)) {
          LOGGER.info("Aspera File error. {}", statusMethodMap.get("getErrorReason"));
          sessionReady = false;
          sessionStopped = true;
          sessionFailed = true;
          transferStarted = true;
        } else if ("Session error".equalsIgnoreCase(message)) {
          LOGGER.info("Aspera Session error. {}", statusMethodMap.get("getErrorReason"));
          sessionReady = false;
          sessionStopped = true;
          sessionFailed = true;
          transferStarted = true;
        }

        // sessionFailed is never reset, so after one file or session error this call and every
        // later status call throw before any event is sent.
        if (sessionFailed) {
          throw new CLIException(
              SystemExceptions.NETWORK_ERROR,
              String.format(
                  "Aspera upload failed. File=%s. Error=%s. ",
                  source, statusMethodMap.get("getErrorReason"))
                  + "Review the setup documentation https://help.vendor.example/articles/api-cli-setup");
        }

        // Only a "Session stopped" message gives COMPLETED; every other status gives
        // TASK_PROCESSING. Missing byte counts become 0.
        listener.listen(
            ProcessEvent.Builder.<DataPackage>builder()
                .setTarget(dataPackage)
                .setState(
                    message.equalsIgnoreCase("Session stopped")
                        ? ProcessState.COMPLETED
                        : ProcessState.TASK_PROCESSING)
                .setTotal(longWithDefault(statusMethodMap.get("getTotalBytes"), 0))
                .setCurrent(longWithDefault(statusMethodMap.get("getCurrentBytes"), 0))
                .setLabel(
                    ProcessUtils.toLabel(
                        "Upload File",
                        FilenameUtils.getName((String)statusMethodMap.get("getCurrentFile"))))
                .build());
      }

      @Override
      public int getFileTransferCount() {
        return fileTransferCount;
      }

      @Override
      public boolean getSessionReady() {
        return sessionReady;
      }

      @Override
      public boolean getSessionStopped() {
        return sessionStopped;
      }

      @Override
      public boolean getSessionFailed() {
        return sessionFailed;
      }

      @Override
      public boolean getTransferStarted() {
        return transferStarted;
      }
    };

    try {
      manager.upload(uploadOptions, uploadCallback);
    } catch (IntegrationException e) {
      throw new CLIException(
          SystemExceptions.NETWORK_ERROR,
          String.format("Aspera upload failed. File=%s. Error=%s. ", source, e.getMessage())
              + "Review the setup documentation https://help.vendor.example/articles/api-cli-setup");
    }
    return uploadCallback;
  }

  /**
   * Picks the target rate in kbps. A null request gives the response's default rate, and 0 gives
   * the cap. Any other value is limited to the cap. With cap 100000: request 50000 gives 50000,
   * request 200000 gives 100000, request 0 gives 100000.
   */
  private static Integer getTransferTargetRate(
      DataPackage dataPackage, UploadDataResponse response) {
    Integer transferTargetRate = dataPackage.getTransferTargetRate();
    Integer transferTargetRateCap = response.getTargetRateCapKbps();

    if (transferTargetRate == null) {
      return response.getTargetRateKbps();
    }
    if (transferTargetRate == 0) {
      return transferTargetRateCap;
    }
    if (transferTargetRate > transferTargetRateCap) {
      return transferTargetRateCap;
    }

    return transferTargetRate;
  }

  /**
   * A non-null value must be a Long, because the cast unboxes it; null gives the default.
   */
  private static long longWithDefault(Object value, long defaultValue) {
    return value == null ? defaultValue : (long) value;
  }

  /**
   * The predicate fixes root and lib and passes each tested string to JarUtils.isKeepArtifact.
   */
  public static Predicate<String> cliJarPredicate(String root, String lib) {
    return input -> JarUtils.isKeepArtifact(root, lib, input);
  }
}
