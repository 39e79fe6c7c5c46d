/*
 * Resolves AWS settings and loads an artifact's files from S3. Region, credentials and HTTP client
 * options are read from a Typesafe Config, with the default loaded config standing in for a null
 * config and for any missing key. loadArtifactFromS3Async lists the bucket under the prefix from
 * getPrefix and maps each object to a local file through toLibFile. It refreshes the object's ETag
 * sidecar file, asks shouldDownload whether to fetch the object, and emits file URLs, with null
 * for each object that fails or is skipped. loadArtifactFromS3 blocks on that stream and drops the
 * nulls, and S3_LOADER exposes it as an ArtifactLoader.
 */
package net.belvelor.aws.api.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import net.belvelor.aws.api.model.BucketObject;
import net.belvelor.aws.api.s3.ListRequest;
import net.belvelor.aws.api.s3.S3Client;
import net.belvelor.aws.api.s3.S3ClientImpl;
import net.belvelor.core.callback.EngineCallback;
import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.integrity.ETagFile;
import net.belvelor.core.integrity.FileIntegrityProvider;
import net.belvelor.core.integrity.FileIntegrityProviderBuilder;
import net.belvelor.core.utils.BootstrapFileUtils;
import net.belvelor.core.utils.OSUtils;
import net.belvelor.core.utils.hash.HashUtils;
import net.belvelor.core.utils.jar.ArtifactInterface;
import net.belvelor.core.utils.jar.ArtifactLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Utility class providing the following services for AWS
 * <ol>
 *     <li>Resolve credentials</li>
 *     <li>Resolve region</li>
 *     <li>Load app from S3</li>
 *     <li>Get proxy configuration</li>
 * </ol>
 */
public final class AWSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AWSUtils.class);

    /**
     * Emitted in place of an empty listing; its size of 0 and null name send it down the "not
     * found" branch, so it yields a null URL.
     */
    public static final BucketObject NULL_OBJECT = new BucketObject(null, null, null, 0, null);

    /**
     * Default connection timeout.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    /**
     * Loaded once at class initialization and merged under every caller-supplied config, so a key
     * absent from the caller's config is looked up here.
     */
    private static final Config DEFAULT_CONFIG = ConfigFactory.load();
    /**
     * Load S3 objects.
     */
    public static final ArtifactLoader S3_LOADER = new ArtifactLoader() {

        @Override
        public List<URL> load(ArtifactInterface artifact, Predicate<String> filter) {
            return loadArtifactFromS3(artifact, filter);
        }

        @Override
        public ArtifactInterface.SourceType getSourceType() {
            return ArtifactInterface.SourceType.S3;
        }
    };

    /** Utility class */
    private AWSUtils() {
    }

    /**
     * Returns null for a null or empty host. For example, "proxy.local" with port 8080 becomes
     * "//proxy.local:8080", giving host proxy.local and port 8080. A port of 0 or less appends
     * nothing, so the URI's port is whatever the host string itself carried, or -1.
     */
    private static URI parseHost(String host, int port) {
        String sURI = host;
        if (!Strings.isNullOrEmpty(host)) {
            // a plain host name is read as the authority, not as a scheme or a path
            if (!sURI.contains("//")) {
                sURI = "//" + sURI;
            }
            if (port > 0) {
                sURI += ":" + port;
            }

            try {
                return new URI(sURI);
            } catch (URISyntaxException ex) {
                throw new BootstrapException(String.format("Failed to build URI from %s", sURI), ex);
            }
        }
        return null;

    }

    /**
     * Get region
     *
     * @param config configuration
     * @return Region or US_EAST_1 if not configured
     */
    public static Regions getRegions(Config config) {
        // A null config becomes the default config; a non-null one keeps its own values and falls
        // back to the default for the rest.
        config = Optional.fromNullable(config).or(DEFAULT_CONFIG).withFallback(DEFAULT_CONFIG);
        Regions region = Regions.US_EAST_1;
        if (config.hasPath("s3.community.region")) {
            // Regions.fromName throws for a name it does not recognise rather than falling back to
            // US_EAST_1.
            region = Regions.fromName(config.getString("s3.community.region"));
        }
        return region;
    }

    /**
     * Get credentials
     *
     * @param config configuration
     * @return AWS credentials
     */
    public static AWSCredentials getCredentials(Config config) {
        config = Optional.fromNullable(config).or(DEFAULT_CONFIG).withFallback(DEFAULT_CONFIG);
        AWSCredentials credentials;
        // Only the key's presence is checked; if the secret is missing, getString throws a
        // ConfigException.
        if (config.hasPath("s3.community.key")) {
            credentials = new BasicAWSCredentials(config.getString("s3.community.key"),
                    config.getString("s3.community.secret"));
        } else {
            // Without a configured key, requests go out unsigned.
            credentials = new AnonymousAWSCredentials();
        }
        return credentials;
    }

    /**
     * Get config
     *
     * @param config configuration
     * @return HTTP client configuration
     */
    public static ClientConfiguration getConfiguration(Config config) {

        config = Optional.fromNullable(config).or(DEFAULT_CONFIG).withFallback(DEFAULT_CONFIG);
        // The 5000 ms connection timeout is set whether or not a proxy is configured.
        final ClientConfiguration configuration = new ClientConfiguration()
                .withConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        if (config.hasPath("http.proxy.host")) {
            // Stays 0 when no port is configured, so parseHost appends none and the proxy port
            // comes from the host string.
            int port = 0;
            if (config.hasPath("http.proxy.port")) {
                port = config.getInt("http.proxy.port");
            }

            URI proxyURI = parseHost(config.getString("http.proxy.host"), port);
            // An empty host string yields a null URI, and no proxy settings are applied.
            if (proxyURI != null) {
                configuration.setProxyHost(proxyURI.getHost());
                configuration.setProxyPort(proxyURI.getPort());

                // The username and password are applied only once a proxy host has been resolved.
                if (config.hasPath("http.proxy.username")) {
                    configuration.setProxyUsername(config.getString("http.proxy.username"));

                }

                if (config.hasPath("http.proxy.password")) {
                    configuration.setProxyPassword(config.getString("http.proxy.password"));
                }

            }
        }

        return configuration;
    }

    /**
     * Load artifact from S3.
     *
     * @param artifact artifact
     * @param filter   object filter
     * @return list of URLs
     */
    public static List<URL> loadArtifactFromS3(final ArtifactInterface artifact, Predicate<String> filter) {
        // toList gathers every emitted URL, nulls included, into one list, and
        // toBlocking().single() waits for it. The filter then removes the nulls left by missing,
        // empty or failed objects, so the result can be an empty list.
        List<URL> files = loadArtifactFromS3Async(artifact, filter).toList().toBlocking().single();
        return FluentIterable.from(files).filter(new Predicate<URL>() {

            @Override
            public boolean apply(URL url) {
                return url != null;
            }
        }).toList();
    }

    /**
     * Load artifact from S3 asynchronously
     *
     * @param artifact artifact
     * @param filter   object filter
     * @return observable of URLs
     */
    public static Observable<URL> loadArtifactFromS3Async(final ArtifactInterface artifact, final Predicate<String> filter) {
        try {
            // Failures in getting the client or building the request are caught below and turned
            // into a single null.
            final S3Client s3 = S3ClientImpl.getInstance();
            LOGGER.info("Loading from s3 {}", artifact.getRoot());
            Observable<BucketObject> objects = s3.list(
                    ListRequest.builder().withBucket(artifact.getRoot())
                            .withPrefix(getPrefix(artifact))
                            .withPredicate(new Predicate<BucketObject>() {
                                @Override
                                public boolean apply(BucketObject bucketObject) {
                                    // Null entries are dropped before the caller's filter sees the
                                    // object name.
                                    return bucketObject != null && filter.apply(bucketObject.getName());
                                }
                            })
                            .build());

            // Without defaultIfEmpty an empty listing would emit nothing, and the "not found"
            // warning would never be logged.
            Observable<File> files = objects.defaultIfEmpty(NULL_OBJECT)
                    .flatMap(new Func1<BucketObject, Observable<File>>() {
                        @Override
                        public Observable<File> call(final BucketObject object) {
                            // Objects of size 0, including NULL_OBJECT, are never downloaded and
                            // end as null.
                            if (object.getSize() > 0) {
                                final File tempFile = toLibFile(artifact, object);
                                try {

                                    // The previous ETag is read from the sidecar before it is
                                    // deleted and rewritten with the current one. eTagFile
                                    // therefore holds the last run's value for shouldDownload to
                                    // compare against.
                                    ETagFile eTagFile = null;
                                    if (object.hasETag()) {
                                        File etag = HashUtils.toETagFile(tempFile);
                                        if (etag.exists()) {
                                            eTagFile = ETagFile.read(etag);
                                            FileUtils.forceDelete(etag);
                                        }

                                        ETagFile.write(object.getETag(), etag);
                                        //mark etag file as hidden
                                        if (OSUtils.isMicrosoft()) {
                                            // Uses the DOS attribute view, so it runs only on
                                            // Windows.
                                            Files.setAttribute(etag.toPath(), "dos:hidden", true);
                                        }
                                    }

                                    if (shouldDownload(tempFile, eTagFile, artifact, object)) {
                                        if (tempFile.exists()) {
                                            // The existing copy is removed before the new one is
                                            // downloaded.
                                            FileUtils.forceDelete(tempFile);
                                        }

                                        return s3.download(object, tempFile, EngineCallback.QUIET(EngineCallback.quiet()))
                                                .map(new Func1<Void, File>() {
                                                    @Override
                                                    public File call(Void aVoid) {
                                                        // Runs after the download completes, emitting the
                                                        // target file.
                                                        if (!object.hasETag()) {
                                                            LOGGER.warn("file {} is not signed!", tempFile.getAbsolutePath());
                                                        }
                                                        return tempFile;
                                                    }
                                                }).onErrorReturn(new Func1<Throwable, File>() {
                                                    // one failed download leaves the other files of the artifact loading
                                                    @Override
                                                    public File call(Throwable throwable) {
                                                        LOGGER.error("Failed to download lib file {}", tempFile.getAbsolutePath(), throwable);
                                                        return null;
                                                    }
                                                });
                                    }

                                    // The file already on disk is kept and emitted without a
                                    // download.
                                    return Observable.just(tempFile);
                                } catch (Exception ex) {
                                    // Any I/O failure while handling the sidecar or checking the
                                    // file ends here, and the object yields null.
                                    LOGGER.error("Failed to prepare lib file {}", tempFile.getAbsolutePath(), ex);
                                }

                            } else if (Strings.isNullOrEmpty(object.getName())) {
                                // Only a nameless object, in practice NULL_OBJECT, is reported as
                                // not found; a named zero-size object yields null silently.
                                LOGGER.warn("Artifact {} was not found", artifact);
                            }
                            // Emits exactly one null item, which the map below turns into a null
                            // URL.
                            return Observable.just(null);
                        }
                    });

            // Each file becomes a file: URL; a null file stays null.
            return files.map(new Func1<File, URL>() {

                @Override
                public URL call(File file) {
                    if (file == null) {
                        return null;
                    }

                    try {
                        return file.toURI().toURL();
                    } catch (MalformedURLException ex) {
                        LOGGER.error("Failed to get URL", ex);
                    }

                    return null;
                }
            }).onErrorReturn(new Func1<Throwable, URL>() {

                // onErrorReturn emits this null and then completes the stream, so objects not yet
                // processed when an error reaches here are not loaded.
                @Override
                public URL call(Throwable throwable) {
                    LOGGER.error("Failed to load artifact {}", artifact, throwable);
                    return null;
                }
            });
        } catch (Exception ex) {
            LOGGER.warn("Failed to load artifact {} from s3. Application may not function properly", artifact, ex);
            return Observable.just(null);
        }
    }

    /**
     * A missing file, or a directory at its path, always triggers a download. Otherwise, with
     * overwriteExisting set, the file is downloaded only if its integrity check fails. Without it,
     * the file is downloaded when a previous ETag exists and its hash differs from the current
     * one. With neither, the existing file is kept.
     */
    private static boolean shouldDownload(File tempFile, ETagFile eTagFile, ArtifactInterface artifact, BucketObject object) {
        // Diagnostics only; the size comparison does not affect the decision.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Temp file {} exists {}", tempFile.getAbsolutePath(), tempFile.exists());
            if (tempFile.exists() && !tempFile.isDirectory()) {
                LOGGER.debug("Temp file size {} S3 size {}", FileUtils.sizeOf(tempFile), object.getSize());
            }
        }

        if (!tempFile.exists() || tempFile.isDirectory()) {
            return true;
        }

        boolean overwrite = artifact.isOverwriteExisting();
        if (overwrite) {
            //Compute file hash;
            FileIntegrityProvider provider = FileIntegrityProviderBuilder.builder().build();
            overwrite = !HashUtils.checkFileIntegrity(tempFile, provider);
        } else if (eTagFile != null) {
            // eTagFile is non-null only when the caller found a sidecar for an object with an
            // ETag, so getETag() is set here.
            overwrite = !eTagFile.getHashCode().equals(object.getETag().getHashCode());
        }

        LOGGER.info("File {} aleady exists and will be {}",
                tempFile.getAbsolutePath(), overwrite ? "overwritten" : "kept");
        return overwrite;

    }

    /**
     * Creates the destination with forceMkdir if it is missing, and marks it for deletion at exit
     * for temporary artifacts; a failure here is logged and the method continues. If the
     * destination is a directory, the object's last name segment is appended: "lib/a.jar" becomes
     * dest/a.jar. Otherwise the destination itself is the target.
     */
    private static File toLibFile(ArtifactInterface artifact, BucketObject object) {
        File dest = artifact.getDestination(object.getName());
        try {
            if (!dest.exists()) {
                BootstrapFileUtils.forceMkdir(dest);
            }
            if (artifact.isTemp()) {
                FileUtils.forceDeleteOnExit(dest);
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to create destination dir {}", dest.getAbsolutePath(), ex);
        }

        if (BootstrapFileUtils.isDirectory(dest)) {
            return new File(dest, FilenameUtils.getName(object.getName()));
        }
        return dest;
    }

    /**
     * Get object prefix for the artifact
     *
     * @param artifact the artifact
     * @return Valid prefix
     */
    public static String getPrefix(ArtifactInterface artifact) {
        if (artifact == null) {
            // A null artifact gives an empty prefix.
            return "";
        }

        // Example: "/lib/app.jar" becomes "lib/app.jar", which is the prefix when recursive.
        // Otherwise the prefix is its parent path, "lib".
        String cleanName = StringUtils.stripStart(artifact.getName(), "/");
        return artifact.isRecursive() ? cleanName : FilenameUtils.getPathNoEndSeparator(cleanName);
    }

    /**
     * True for a null list, an empty list, or a list holding only nulls such as [null, null].
     */
    public static <T> boolean isEmpty(List<T> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }

        return FluentIterable.from(list).filter(new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                return input != null;
            }
        }).isEmpty();
    }

}
