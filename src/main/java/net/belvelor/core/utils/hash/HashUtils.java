/*
 * Computes and checks MD5 checksums for document files and maps each file to a hidden ".eTag"
 * sidecar beside it. DOCUMENT_FILTER drops nulls, directories and sidecars, so checksums never
 * cover the sidecars themselves. writeChecksum hashes each kept file into its sidecar, and
 * calculateChecksum combines the per-file hashes in order; both log failures and return a fallback
 * value instead of throwing. The validate methods throw BootstrapException and the check methods
 * turn that into a boolean, with verification delegated to a FileIntegrityProvider.
 */
package net.belvelor.core.utils.hash;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.integrity.FileIntegrityProvider;
import net.belvelor.core.utils.BootstrapFileUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HashUtils {
    public static final String ETAG_FILE_EXT = "eTag";
    private static final Logger LOGGER = LoggerFactory.getLogger(HashUtils.class);
    /**
     * Fallback returned by calculateChecksum whenever checksum creation throws.
     */
    private static final HashCode EMPTY_HASH = HashCode.fromInt(0);
    /**
     * Relative to the working directory; used when a directory has no entries to derive a sidecar
     * from.
     */
    private static final File DEFAULT_EFILE = new File(ETAG_FILE_EXT + "." + ETAG_FILE_EXT);

    private HashUtils() {}

    private static final Predicate<File> DOCUMENT_FILTER = new Predicate<File>() {
        @Override
        public boolean apply(final File input) {
            return input != null && !BootstrapFileUtils.isDirectory(input) && !ETAG_FILE_EXT.equalsIgnoreCase(FilenameUtils.getExtension(input.getName()));
        }
    };

    /**
     * Returns the first document entry in the listing, or the argument itself when it is null,
     * missing, not a directory, empty, or holds only directories and sidecars. File.listFiles
     * gives no ordering guarantee, so "first" depends on the file system.
     */
    public static File getDocumentFileFromDir(final File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) { return dir; }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) { return dir; }
        return FluentIterable.of(files).filter(DOCUMENT_FILTER).first().or(dir);
    }

    public static int writeChecksum(final File... files) {
        try {
            // The transform is lazy; size() iterates it, and that iteration is what hashes each
            // file and writes its sidecar. The returned count is the number of files processed,
            // and any failure aborts the remaining files and yields 0.
            return FluentIterable.of(files).filter(DOCUMENT_FILTER).transform(new Function<File, HashCode>() {
                @Override
                public HashCode apply(File input) {
                    try {
                        HashCode code = Files.hash(input, Hashing.md5());
                        // The sidecar holds the hex digest text, written with the platform default
                        // charset.
                        Files.write(code.toString().getBytes(), toETagFile(input));
                        return code;
                    } catch (IOException e) {
                        throw new BootstrapException(String.format("Failed to create hash for file %s", input.getAbsolutePath()), e);
                    }
                }
            }).size();
        } catch (Exception e) {
            LOGGER.error("Failed to write checksum for files {}", Joiner.on(", ").join(files), e);
            return 0;
        }
    }

    /**
     * Files are combined in argument order, so reordering the same files changes the result.
     */
    public static HashCode calculateChecksum(final File... files) {
        try {
            // combineOrdered rejects an empty input, so when the filter leaves nothing, such as a
            // single directory, the catch returns EMPTY_HASH.
            return Hashing.combineOrdered(FluentIterable.of(files).filter(DOCUMENT_FILTER).transform(new Function<File, HashCode>() {
                @Override
                public HashCode apply(File input) {
                    try {
                        return Files.hash(input, Hashing.md5());
                    } catch (IOException e) {
                        throw new BootstrapException(String.format("Failed to create hash for file %s", input.getAbsolutePath()), e);
                    }
                }
            }));
        } catch (Exception e) {
            LOGGER.error("Failed to create checksum for fiels {}", Joiner.on(", ").join(files), e);
            return EMPTY_HASH;
        }
    }

    public static void validateFileIntegrity(final File file, final FileIntegrityProvider provider) {
        if (file == null) { throw new BootstrapException("File was not provided"); }
        if (!file.exists()) { throw new BootstrapException(String.format("Provided file %s does not exist", file.getAbsolutePath())); }
        // A directory has its direct entries verified first; the directory itself is then also
        // passed to provider.verify.
        if (file.isDirectory()) {validateDirIntegrity(file, provider);}
        // A null result from verify counts as failure.
        if (provider.verify(file) == null) {throw new BootstrapException(String.format("File integrity check failed for file %s", file.getAbsolutePath()));}
    }

    public static boolean checkFileIntegrity(final File file, final FileIntegrityProvider provider) {
        try {
            validateFileIntegrity(file, provider);
            return true;
        } catch (BootstrapException e) {
            LOGGER.debug("Failed integrity check for file {}", file == null ? null : file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * The MD5 result of calculateChecksum is compared by HashCode equality with the raw bytes
     * given, so the checksum must be a digest in byte form, not hex text.
     */
    public static boolean checkFileIntegrity(final File file, final byte[] checksum) {
        try {
            HashCode eHash = calculateChecksum(file);
            HashCode hash = HashCode.fromBytes(checksum);
            return eHash.equals(hash);
        } catch (BootstrapException e) {
            LOGGER.error("Failed to verify file {}", file.getAbsolutePath(), e);
            return false;
        }
    }

    public static void validateDirIntegrity(final File file, final FileIntegrityProvider provider) {
        if (file == null) { throw new BootstrapException("Directory was not provided"); }
        if (!file.exists()) { throw new BootstrapException(String.format("Provided directory %s does not exist", file.getAbsolutePath())); }
        // A plain file is delegated back to validateFileIntegrity; its listFiles returns null, so
        // the loop below is skipped. The mutual recursion ends because each method hands over only
        // the other kind of file.
        if (!file.isDirectory()) {validateFileIntegrity(file, provider);}
        File[] files = file.listFiles();
        if (files != null){
            // Only direct children are checked, and sidecars are included, since no filter is
            // applied here; the message names the directory, not the failing entry.
            for(File f : files) {
                if (provider.verify(f) == null) {
                    throw new BootstrapException(String.format("Directory integrity check failed for file %s",
                            file.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Unlike the file variant, a failure here is not logged.
     */
    public static boolean checkDirIntegrity(final File file, final FileIntegrityProvider provider) {
        try {
            validateDirIntegrity(file, provider);
            return true;
        } catch (BootstrapException e) {
            return false;
        }
    }

    public static File toETagFile(final File file) {
        // A null file maps to ".eTag.eTag" relative to the working directory.
        if (file == null) { return new File("." + ETAG_FILE_EXT + "." + ETAG_FILE_EXT); }
        if (BootstrapFileUtils.isDirectory(file)) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) { return DEFAULT_EFILE; }
            // A directory maps to the sidecar of its first listed entry, recursing when that entry
            // is itself a directory.
            return FluentIterable.of(files).transform(new Function<File, File>() {
                @Override
                public File apply(File input) {
                    return toETagFile(input);
                }
            }).first().or(DEFAULT_EFILE);
        }
        // The extension is dropped, so "/data/report.pdf" gives "/data/.report.eTag", and "a.pdf"
        // and "a.txt" in one folder share ".a.eTag"; ".cfg.json" keeps its dot and gives
        // ".cfg.eTag".
        String baseName = FilenameUtils.getBaseName(file.getName());
        // Mark it as hidden
        if (!StringUtils.startsWith(baseName, ".")) {
            baseName = "." + baseName;
        }
        // A bare name with no parent yields a sidecar path relative to the working directory.
        return new File(file.getParentFile(), baseName + "." + ETAG_FILE_EXT);
    }
}
