/*
 * Builds S3 object keys from a path and version, and resolves the community resources bucket from
 * config, falling back to a fixed default name.
 */
package net.belvelor.core.utils.aws;

import com.typesafe.config.Config;

import net.belvelor.core.utils.BootstrapFileUtils;

import org.apache.commons.lang3.StringUtils;

public final class AwsUtils {
    private static final String UNKNOWN_VALUE = "unknown";

    private AwsUtils() {
    }

    /**
     * A blank or "unknown" path (any case) yields only the version, e.g. "unknown" and "1.2" give
     * "1.2"; otherwise "a/b" and "1.2" give "a/b/1.2", both passed through normalizeToUnix.
     */
    public static String getS3Path(String path, String version) {
        // Not provided
        return StringUtils.isBlank(path) || UNKNOWN_VALUE.equalsIgnoreCase(path)
                ? BootstrapFileUtils.normalizeToUnix(version)
                : BootstrapFileUtils.normalizeToUnix(path + "/" + version);
    }

    public static String getS3Bucket(Config config) {
        return config != null && config.hasPath("s3.community.bucket")
                ? config.getString("s3.community.bucket")
                : "example-community-resources";
    }


}
