/*
 * Runs the ascp command-line client as a blocking child process, one run per upload, and reports
 * to an UploadListener through status events. One instance exists per extraction directory, cached
 * in a static map. Its constructor extracts ascp once and keeps either the path or the failure,
 * and each upload either runs or throws with that failure. An upload sends SESSION_STARTED first.
 * On success it then sends one FILE_COMPLETED per regular file under the source path and a final
 * SESSION_STOPPED; on a non-zero exit it sends one SESSION_ERROR. Byte counts come from local file
 * sizes after the run.
 */
package net.sollatro.aspera;

import com.valrinex.faspmanager.Environment;
import com.valrinex.faspmanager.util.ErrorStreamHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.sollatro.aspera.extract.AsperaExtractCommand;
import net.sollatro.integration.IntegrationException;
import net.sollatro.integration.upload.Status;
import net.sollatro.integration.upload.UploadListener;
import net.sollatro.integration.upload.UploadOptions;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Aspera {@code ascp} program, one synchronous session per upload.
 */
public final class Manager {
    private static final Logger LOGGER = LoggerFactory.getLogger(Manager.class);
    /**
     * Keyed by extraction directory. computeIfAbsent runs the extracting constructor at most once
     * per key, and the first caller's ascpPath is the one used for that directory.
     */
    private static final Map<Path, Manager> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Looked up in the extraction directory and passed to ascp with -i when the file exists.
     */
    private static final String SSH_KEY = "asperaweb_id_dsa.openssh";

    private final Path extractDir;
    private final String ascp;
    /**
     * Kept so every upload can report why ascp is missing; null when extraction succeeded.
     */
    private final Exception extractError;

    private Manager(Path extractDir, Path ascpPath) {
        this.extractDir = extractDir;
        String extracted = null;
        Exception error = null;
        // The executable path is read from Environment after run(), not from the command object.
        try (AsperaExtractCommand command = AsperaExtractCommand.newInstance(extractDir, ascpPath)) {
            command.run();
            extracted = Environment.getFasp2ScpPath();
            makeReadable(Paths.get(extracted));
            LOGGER.info("Aspera ascp ready at {}", extracted);
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to prepare ascp in {}", extractDir, ex);
            extracted = null;
            error = ex;
        }
        this.ascp = extracted;
        this.extractError = error;
    }

    public static Manager getInstance(Path extractDir, Path ascpPath) {
        // A failed extraction is cached as well: later calls for the same directory get the same
        // instance and do not retry.
        return INSTANCES.computeIfAbsent(extractDir, dir -> new Manager(dir, ascpPath));
    }

    public void upload(UploadOptions uploadOptions, UploadListener listener) throws IntegrationException {
        if (ascp == null) {
            throw new IntegrationException("ascp is not available (" + ExceptionUtils.getRootCause(extractError)
                    + "), pass --ascp.path=<path to ascp>", extractError);
        }
        // The cast needs options built by UploadOptionsImpl.Builder; any other implementation
        // fails with ClassCastException.
        UploadOptionsImpl options = (UploadOptionsImpl) uploadOptions;
        // The child process inherits the current environment, and the token goes into
        // ASPERA_SCP_TOKEN rather than onto the command line.
        Map<String, String> environment = new HashMap<>(System.getenv());
        if (options.getToken() != null) {
            environment.put("ASPERA_SCP_TOKEN", options.getToken());
        }
        CommandLine command = toCommandLine(options);
        ErrorStreamHandler streams = new ErrorStreamHandler();
        DefaultExecutor executor = DefaultExecutor.builder().setExecuteStreamHandler(streams).get();
        // With null exit values no exit code counts as a failure, so a non-zero code is returned
        // instead of thrown and is handled below.
        executor.setExitValues(null);

        LOGGER.debug("Running {}", command);
        long start = System.nanoTime();
        // Sent before the process starts, so a listener sees it even when execute then fails with
        // an IOException.
        listener.status(new AsperaStatus(UploadListener.SESSION_STARTED, options.getSourceFile(), null, null, null, null, null));
        int exitCode;
        try {
            // Blocks until ascp exits; no timeout is set.
            exitCode = executor.execute(command, environment);
        } catch (IOException ex) {
            throw new IntegrationException("Failed to run " + ascp + ": " + ex.getMessage(), ex);
        }
        LOGGER.debug("ascp exited with code {}. stdout: {} stderr: {}", exitCode, streams.getStandardOutput(), streams.getErrorOutput());

        if (exitCode != 0) {
            // Stderr of '\n  Session Stop (Error: Disk full)\n' yields 'Session Stop (Error: Disk
            // full)' after trim; empty stderr yields 'ascp exited with code 1'.
            String reason = streams.getErrorOutput().lines().filter(StringUtils::isNotBlank).findFirst()
                    .orElse("ascp exited with code " + exitCode);
            listener.status(new AsperaStatus(UploadListener.SESSION_ERROR, options.getSourceFile(), null, null, null,
                    elapsedUSec(start), reason.trim()));
            // After a failure, no FILE_COMPLETED or SESSION_STOPPED event is sent.
            return;
        }
        long transferred = 0;
        // Walks the local source: a single file gives one event, and a directory gives one per
        // regular file under it. Files of 100 and 50 bytes report running totals of 100, then 150.
        try (Stream<Path> paths = Files.walk(Paths.get(options.getSourceFile()))) {
            Iterator<Path> files = paths.filter(Files::isRegularFile).iterator();
            while (files.hasNext()) {
                Path file = files.next();
                long size = Files.size(file);
                transferred += size;
                listener.status(new AsperaStatus(UploadListener.FILE_COMPLETED, file.toString(), size, size, transferred,
                        elapsedUSec(start), null));
            }
        } catch (IOException ex) {
            // Listing errors are only logged; SESSION_STOPPED is still sent with the bytes counted
            // up to that point.
            LOGGER.debug("Failed to list the uploaded files of {}", options.getSourceFile(), ex);
        }
        listener.status(new AsperaStatus(UploadListener.SESSION_STOPPED, options.getSourceFile(), transferred, transferred,
                transferred, elapsedUSec(start), null));
    }

    private CommandLine toCommandLine(UploadOptionsImpl options) {
        // Every argument is added with quoting off, so each value reaches ascp as one argument,
        // exactly as given.
        CommandLine command = new CommandLine(ascp);
        command.addArgument("--mode=send", false);
        add(command, "--host=", options.getRemoteHost());
        add(command, "--user=", options.getRemoteUser());
        add(command, "-P", options.getTcpPort());
        add(command, "-O", options.getUdpPort());
        add(command, "-l", options.getTargetRateKbps());
        add(command, "-m", options.getMinimumRateKbps());
        add(command, "--policy=", options.getPolicy());
        // Encryption 'none', in any case, maps to -T. Otherwise hyphens are removed, so 'aes-128'
        // becomes -c aes128, and a null or blank value adds nothing.
        if ("none".equalsIgnoreCase(options.getEncryption())) {
            command.addArgument("-T", false);
        } else {
            add(command, "-c", StringUtils.remove(options.getEncryption(), '-'));
        }
        add(command, "-L", options.getLogPath());
        Path key = extractDir.resolve(SSH_KEY);
        if (Files.isRegularFile(key)) {
            add(command, "-i", key);
        }
        if (StringUtils.endsWith(options.getDestination(), "/")) {
            command.addArgument("-d", false);
        }
        // Source and destination are always the last two arguments, after every option.
        command.addArgument(options.getSourceFile(), false);
        command.addArgument(options.getDestination(), false);
        return command;
    }

    /**
     * Null or blank values are skipped. An option ending in '=' is joined to its value, e.g.
     * --host=example; any other option takes the value as the next argument, e.g. -P 33001.
     */
    private static void add(CommandLine command, String option, Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return;
        }
        if (option.endsWith("=")) {
            command.addArgument(option + value, false);
        } else {
            command.addArgument(option, false).addArgument(value.toString(), false);
        }
    }

    // the jar extraction leaves ascp execute-only (0100), which a script cannot be run with
    private static void makeReadable(Path ascp) throws IOException {
        // Changes only a POSIX platform where the mode is exactly owner-execute; any other mode is
        // left alone, and owner read is added without widening group or other access.
        Platform platform = Platform.getPlatform();
        if (platform != null && platform.isPosix()
                && Files.getPosixFilePermissions(ascp).equals(EnumSet.of(PosixFilePermission.OWNER_EXECUTE))) {
            Files.setPosixFilePermissions(ascp, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_EXECUTE));
        }
    }

    private static long elapsedUSec(long start) {
        // Converts nanoseconds to microseconds: 2,500,000,000 ns gives 2,500,000.
        return (System.nanoTime() - start) / 1000;
    }

    /**
     * Immutable event handed to the listener; its session id and transfer id are always null.
     */
    private static final class AsperaStatus implements Status {
        private final String message;
        private final String currentFile;
        private final Long currentBytes;
        private final Long totalBytes;
        private final Long totalTransferredBytes;
        private final Long elapsedUSec;
        private final String errorReason;

        AsperaStatus(String message, String currentFile, Long currentBytes, Long totalBytes, Long totalTransferredBytes,
                Long elapsedUSec, String errorReason) {
            this.message = message;
            this.currentFile = currentFile;
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
            this.totalTransferredBytes = totalTransferredBytes;
            this.elapsedUSec = elapsedUSec;
            this.errorReason = errorReason;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getSessionId() {
            return null;
        }

        @Override
        public UUID getXferId() {
            return null;
        }

        @Override
        public String getCurrentFile() {
            return currentFile;
        }

        @Override
        public Long getCurrentBytes() {
            return currentBytes;
        }

        @Override
        public Long getTotalBytes() {
            return totalBytes;
        }

        @Override
        public Long getTotalTransferredBytes() {
            return totalTransferredBytes;
        }

        @Override
        public Long getElapsedUSec() {
            return elapsedUSec;
        }

        @Override
        public String getErrorReason() {
            return errorReason;
        }

        @Override
        public String toString() {
            // With message M, gives 'M file=a.txt bytes=100/100'; null counts print as 'null', and
            // the error part appears only when a reason is set.
            return message + " file=" + currentFile + " bytes=" + currentBytes + "/" + totalBytes
                    + (errorReason == null ? "" : " error=" + errorReason);
        }
    }
}
