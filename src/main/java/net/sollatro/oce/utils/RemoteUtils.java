/*
 * String helpers for remote data source paths. They add a trailing slash to a remote folder, turn
 * an extensionless remote path into a wildcard pattern, and find the first remote schema in a list
 * of inputs. They also choose the traceability source files from SDTM sources, expanding a single
 * remote folder into one path per known traceability source.
 */
package net.sollatro.oce.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sollatro.oce.model.TraceabilitySources;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.Schema;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public final class RemoteUtils {

  RemoteUtils() {}

  /**
   * Adds "/" only when it is missing: "a/dir" becomes "a/dir/", and "a/dir/" is returned
   * unchanged.
   */
  public static String normalizeRemotePath(String absolutePath) {
    if (absolutePath.endsWith("/")) {
      return absolutePath;
    }
    return absolutePath + "/";
  }

  public static String normalizeRemotePath(DataSource path) {
    if (!path.getSchema().isRemote()) {
      return path.getAbsolutePath();
    }
    String absolutePath = path.getAbsolutePath();
    String ext = FilenameUtils.getExtension(absolutePath);
    if (StringUtils.isBlank(ext)) {
      return normalizeRemotePath(absolutePath) + "*.*";
    }
    return absolutePath;
  }

  /**
   * Returns empty for a null or empty list. Blank entries map to Schema.EMPTY before the remote
   * test, and the first remote schema found wins.
   */
  public static Optional<Schema> findRemote(List<String> inputSources) {
    if (CollectionUtils.isEmpty(inputSources)) {
      return Optional.empty();
    }
    return inputSources.stream()
        .map(input -> StringUtils.isBlank(input) ? Schema.EMPTY : Schema.fromPath(input))
        .filter(Schema::isRemote)
        .findFirst();
  }

  /**
   * A single xpt entry whose name is a traceability source is returned unchanged. A single
   * extensionless entry is treated as a remote folder and gives one path per TraceabilitySources
   * value. Any other input is filtered to non-blank paths whose file name is in
   * TRACEABILITY_SOURCES.
   */
  public static List<String> getRemoteAdamTraceabilitySources(List<String> sdtmSources) {
    if (sdtmSources.size() == 1) {
      String ext = FilenameUtils.getExtension(sdtmSources.get(0));
      if (StringUtils.equalsIgnoreCase("xpt", ext)
          && TraceabilitySources.TRACEABILITY_SOURCES.contains(
              FilenameUtils.getName(sdtmSources.get(0)))) {
        return sdtmSources;
      }
      if (StringUtils.isBlank(ext)) {
        String remotePath = sdtmSources.get(0);
        return Arrays.stream(TraceabilitySources.values())
            .map(src -> normalizeRemotePath(remotePath) + src.getValue())
            .collect(Collectors.toList());
      }
    }
    return sdtmSources.stream()
        .filter(
            path -> {
              if (StringUtils.isBlank(path)) {
                return false;
              }
              return TraceabilitySources.TRACEABILITY_SOURCES.contains(FilenameUtils.getName(path));
            })
        .collect(Collectors.toList());
  }
}
