/*
 * Writes files and folder trees into a caller-supplied ZipOutputStream, leaving out any path the
 * filter rejects. put returns the number of entries written. Folder entries are named from the
 * folder's own name down, with "/" separators. A duplicate-entry error inside a folder skips only
 * that file, while a single put file lets it propagate. close flushes and closes the stream, so
 * the archiver owns it.
 */
package net.sollatro.oce.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipArchiver implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(ZipArchiver.class);

  private final ZipOutputStream out;
  private final Predicate<Path> filter;

  public ZipArchiver(ZipOutputStream out, Predicate<Path> filter) {
    this.out = out;
    this.filter = filter;
  }

  /**
   * A plain file is stored under its bare file name; a folder is walked recursively.
   */
  public long put(Path path) {
    if (Files.isDirectory(path)) {
      return putDirectory(path);
    } else {
      return putFile(path, path.getFileName().toString());
    }
  }

  private long putDirectory(Path path) {
    // Only regular files get entries, so empty folders add nothing; the try closes the walk
    // stream.
    try (Stream<Path> paths = Files.walk(path)) {
      return paths
          .filter(Files::isRegularFile)
          .mapToLong((p) -> putChildFile(path, p))
          .sum();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private long putChildFile(Path parent, Path file) {
    // Keeps the folder's name as the first segment: folder "out" holding "out/a/b.txt" gives entry
    // "out/a/b.txt".
    String entryName = parent.getFileName().resolve(parent.relativize(file)).toString();
    // Converted so entry names use "/" on Windows too.
    if (SystemUtils.IS_OS_WINDOWS) {
      entryName = FilenameUtils.separatorsToUnix(entryName);
    }
    try {
      return putFile(file, entryName);
    } catch (UncheckedIOException ex) {
      // a duplicate entry skips this file only, the rest of the folder is still archived
      if (!ZipUtils.isDuplicateEntryException(ex)) {
        throw ex;
      }
      LOGGER.warn("Skipping file '{}' from zip due to error (likely duplicate).", file);
      return 0;
    }
  }

  private long putFile(Path path, String name) {
    // A rejected path adds no entry and counts 0.
    if (!filter.test(path)) {
      LOGGER.debug("Filtering {} from zip archive.", path);
      return 0;
    }
    ZipEntry entry = new ZipEntry(name);
    try (InputStream in = Files.newInputStream(path)) {
      out.putNextEntry(entry);
      IOUtils.copy(in, out);
      out.closeEntry();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    // Each written file counts as 1 toward put's total.
    return 1;
  }

  @Override
  public void close() {
    // The finally makes close run even when flush throws.
    try {
      try {
        out.flush();
      } finally {
        out.close();
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
