/*
 * Wraps an AWS S3 client in a lazily created, process-wide singleton, and exposes listing, upload,
 * download, existence and health checks, mostly as RxJava observables. Static configuration is
 * merged through withConfig; the AmazonS3 client is built from it on the first getInstance call
 * and rebuilt only by restart. Listing runs a ListArtifactsCommand that pages through
 * ListObjectsV2, then pairs each object with its ".eTag" companion and attaches the parsed
 * ETagFile, which it fetches through the in-memory download path and caches for three minutes.
 * Downloads run as ArtifactDownloadCommand, with a TransferManager per call reporting progress to
 * an EngineCallback. Exceptions routed to AWSCommand.handle are pushed to every registered error
 * listener.
 */
package net.belvelor.aws.api.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.io.Files;
import com.typesafe.config.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.belvelor.aws.api.model.BucketObject;
import net.belvelor.aws.api.utils.AWSUtils;
import net.belvelor.core.AbstractCommand;
import net.belvelor.core.callback.EngineCallback;
import net.belvelor.core.events.EventListener;
import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.integrity.ETagFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.observables.GroupedObservable;

public class S3ClientImpl implements S3Client {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3ClientImpl.class);
    /**
     * Static, so it is shared by every caller; read by client(), doesObjectExist and
     * ListArtifactsCommand for credentials, region, client settings and the optional "s3.root"
     * prefix.
     */
    private static Config CLIENT_CONFIG;
    private AmazonS3 s3Client;
    /**
     * Keyed by listener name, so registering a second listener under an existing name replaces the
     * first; a concurrent map lets listeners change while commands iterate over them.
     */
    private Map<String,EventListener<ErrorEvent>> errorListener = Maps.newConcurrentMap();
    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile S3Client instance;

    /**
     * Keyed by the full key of the ".eTag" companion object; an entry expires three minutes after
     * it was written, so list() can serve a parsed eTag up to that old without downloading it
     * again.
     */
    private Cache<String,ETagFile> ETAG_CACHE =
            CacheBuilder.newBuilder()
                    .expireAfterWrite(3, TimeUnit.MINUTES)
                    .build();

    /**
     * Private; instances come only from getInstance, which hands out one shared object.
     */
    private S3ClientImpl(AmazonS3 s3Client ) {
        this.s3Client = s3Client;
    }


    /**
     * Newer config takes precedence and earlier values act as fallback, e.g. a first config with
     * s3.root=a and region r, then a second with s3.root=b, gives s3.root=b and region r; null is
     * ignored.
     */
    public static void withConfig(Config config){
        if(config == null) return;

        if(CLIENT_CONFIG != null){
            CLIENT_CONFIG = config.withFallback(CLIENT_CONFIG);
        } else {
            CLIENT_CONFIG = config;
        }
    }
    /**
     * The config is merged even when the singleton already exists, but then the existing AmazonS3
     * client keeps its credentials and region until restart; only lookups such as "s3.root" see
     * the change at once.
     */
    public static S3Client getInstance(Config config){
        withConfig(config);
        return getInstance();
    }

    public static S3Client getInstance(){
        // Double-checked locking: the fast path skips the lock, and the second check inside it
        // stops two threads that both saw null from each building a client.
        if(instance != null) return instance;
        synchronized (S3ClientImpl.class){
            if(instance != null) return instance;
            instance = new S3ClientImpl(client());
        }
        return instance;
    }

    /**
     * Builds the client from whatever CLIENT_CONFIG holds at call time, using static credentials
     * and the region supplied by AWSUtils.
     */
    private static AmazonS3 client(){
        final ClientConfiguration configuration =
                AWSUtils.getConfiguration(CLIENT_CONFIG);
        final AmazonS3ClientBuilder builder =
                AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(
                                AWSUtils.getCredentials(CLIENT_CONFIG)))
                        .withRegion(AWSUtils.getRegions(CLIENT_CONFIG));
        // Client settings are applied only when AWSUtils returns a configuration; otherwise the
        // builder's defaults stay.
        if(configuration != null)
            builder.setClientConfiguration(configuration);
        return builder.build();
    }

    @Override
    public S3Client registerErrorListener(String name, EventListener<ErrorEvent> listener) {
        // A null or empty name, or a null listener, is ignored silently; this and
        // unregisterErrorListener both return this so calls can be chained.
        if(!Strings.isNullOrEmpty(name) && listener != null){
            errorListener.put(name, listener);
        }
        return this;
    }

    @Override
    public S3Client unregisterAllErrorListeners() {
        errorListener.clear();
        return this;
    }

    @Override
    public Observable<Boolean> upload(String bucketName, String key, InputStream input) {
        // fromCallable defers the transfer until subscription, and it runs on the subscribing
        // thread unless a scheduler is applied; each subscription starts a new upload.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final TransferManager transferManager =
                        TransferManagerBuilder.standard().withS3Client(s3Client).build();
                try {
                    // Backslashes in the key become forward slashes, so a key such as "lib\a.jar"
                    // is stored as "lib/a.jar".
                    final Upload upload =
                            transferManager.upload(bucketName, FilenameUtils.separatorsToUnix(key), input, null);
                    // Blocks until the upload ends; interruption and SDK errors are caught below
                    // and turned into a false result instead of an error signal.
                    upload.waitForUploadResult();
                    return upload.isDone();
                } catch (InterruptedException | AmazonClientException e) {
                    // The logged path is joined with the platform separator, so it can differ from
                    // the key actually sent.
                    LOGGER.error(String.format("Failed to upload data to %s", Paths.get(bucketName, key).toString()), e);
                    return false;
                } finally {
                    // stops the transfer threads of this upload; the shared S3 client stays open
                    transferManager.shutdownNow(false);
                }
            }
        });
    }

    @Override
    public S3Client unregisterErrorListener(String name) {
        if(!Strings.isNullOrEmpty(name)){
            errorListener.remove(name);
        }
        return this;
    }

    @Override
    public Observable<BucketObject> list(final ListRequest request){
        // The stream emits plain objects and objects carrying their ETagFile; ".eTag" companions
        // are consumed by the pairing and are not emitted on their own.
        return new ListArtifactsCommand()
                .setRequest(request).execute()
                // group each object with its ".eTag" companion file (same path and base name)
                .groupBy(new Func1<BucketObject, String>() {
                    @Override
                    public String call(BucketObject object) {
                        // The group key is the directory plus the base name with leading dots
                        // removed, e.g. "a/lib.jar" gives path "a/" and base "lib", and
                        // "a/.lib.eTag" gives base ".lib", stripped to "lib", so both land in
                        // group "a/lib".
                        return FilenameUtils.getPath(object.getName()) +
                                StringUtils.stripStart(FilenameUtils.getBaseName(object.getName()), ".");
                    }
                }).flatMap(new Func1<GroupedObservable<String,BucketObject>, Observable<BucketObject>>() {
                            @Override
                            public Observable<BucketObject> call(GroupedObservable<String,BucketObject> objGroup) {
                                // buffer(2) emits the group in pairs; a group with a single member
                                // emits a one-element list, and a group with more than two members
                                // emits several lists.
                                return objGroup
                                        .buffer(2)
                                        .flatMap(new Func1<List<BucketObject>, Observable<BucketObject>>() {
                                            @Override
                                            public Observable<BucketObject> call(List<BucketObject> pair) {
                                                // If the first element is an eTag, the eTag is at 0
                                                // and the object is last; otherwise the eTag is
                                                // taken as the last element, e.g. [lib.jar,
                                                // lib.eTag] gives eTag 1 and object 0, and for a
                                                // one-element list both indices are 0.
                                                int eTagIdx = isEtag(pair.get(0).getName()) ? 0 : pair.size() - 1;
                                                final BucketObject etag = pair.get(eTagIdx);
                                                final BucketObject obj = pair.get(eTagIdx == 0 ? pair.size() - 1 : 0);
                                                // With eTag download requested, a pair whose chosen
                                                // element is not really an eTag, such as a lone
                                                // object, is emitted unchanged.
                                                if(request.isDownloadEtag() &&
                                                   (etag == null || !isEtag(pair.get(eTagIdx).getName()))){
                                                    LOGGER.warn("eTag was not found for object {}", obj);
                                                    return Observable.just(obj);
                                                }

                                                // A cache hit attaches the parsed eTag without any
                                                // download, whether or not the request asks for
                                                // eTags.
                                                final ETagFile eTagFile = ETAG_CACHE.getIfPresent(etag.getName());
                                                if(eTagFile != null){
                                                    return Observable.just(new BucketObject(obj, eTagFile));
                                                }
                                                if(request.isDownloadEtag()) {
                                                    LOGGER.debug("Get eTag for object {}", obj);
                                                    // download(etag) buffers the whole companion in
                                                    // memory; it is parsed under the object's name and
                                                    // cached under the companion's key, which matches
                                                    // the lookup above.
                                                    return download(etag).map(new Func1<InputStream, BucketObject>() {
                                                        @Override
                                                        public BucketObject call(InputStream inputStream) {
                                                            try {
                                                                final ETagFile eTagFile = ETagFile.read(obj.getName(), inputStream);
                                                                ETAG_CACHE.put(etag.getName(), eTagFile);
                                                                return new BucketObject(obj, eTagFile);
                                                            } catch (Exception e) {
                                                                LOGGER.warn("Failed to read eTag for {}", pair);
                                                                return obj;
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    return Observable.just(obj);
                                                }
                                            }
                                        });
                            }
                        }
                );
    }

    @Override
    public Boolean doesObjectExist(String bucket, String key) {
        // Without "s3.root" in the config the key is used as given.
        String root = "";
        if(CLIENT_CONFIG != null && CLIENT_CONFIG.hasPath("s3.root"))
            root = CLIENT_CONFIG.getString("s3.root");

        // Example: root "inst" and key "lib/a.jar" join to "inst/lib/a.jar"; separatorsToUnix
        // keeps the path slash-separated on Windows.
        final String objectPath = FilenameUtils.separatorsToUnix(Paths.get(root, key).toString());
        try {
            final URL url = new URL("https://artifacts.example/" + objectPath);
            // rebuild through URI so the path gets escaped
            final URI escaped = new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),url.getQuery(),url.getRef());
            // An HTTP HEAD against a fixed host; only status 200 counts as present, and any other
            // status returns false.
            return Request.Head(escaped.toString()).execute().handleResponse(new ResponseHandler<Boolean>() {
                @Override
                public Boolean handleResponse(HttpResponse httpResponse) {
                    return httpResponse.getStatusLine().getStatusCode() == 200;
                }
            });
        } catch (IOException | URISyntaxException ex) {
            // I/O and URI errors are logged and reported as "absent" instead of being thrown.
            LOGGER.error("Failed to find object {}:", objectPath);
            return false;
        }
    }

    private static boolean isEtag(String path) {
        // Compares only the text after the last dot, ignoring case, so "lib.ETAG" and "lib.etag"
        // both match but "lib.eTag.bak" does not.
        return "eTag".equalsIgnoreCase(FilenameUtils.getExtension(path));
    }

    @Override
    public Observable<Void> download(final BucketObject object, final File destination, final EngineCallback callback) {
        // Captured before the command runs, because the progress listener overwrites the callback
        // length with the object size; doOnCompleted puts the original value back.
        final long len = callback.getLength();
        return new ArtifactDownloadCommand()
                .setObject(object)
                .setDestination(destination)
                .setCallback(callback).toObservable().doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        callback.setLength(len);
                        callback.tell("Complete Downloading: " + object.getName(), destination.getName(), 0L);
                        callback.stop();
                    }
                });
    }

    @Override
    public Observable<InputStream> download(final BucketObject object) {
        // A unique name in a fresh temp directory keeps concurrent downloads apart; deleteOnExit
        // is a backstop in case the deletes below never run.
        final File tempFile = new File(Files.createTempDir(), "s3-" + UUID.randomUUID().toString());
        tempFile.deleteOnExit();
        // A quiet callback, so fetching an object into memory reports no progress.
        return download(object, tempFile , EngineCallback.QUIET(EngineCallback.quiet()))
                .map(new Func1<Void,InputStream>() {
                    @Override
                    public InputStream call(Void aVoid) {
                        // The whole object is held in memory as a byte array.
                        ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
                        try {
                            Files.asByteSource(tempFile).copyTo(streamBytes);
                            return new ByteArrayInputStream(streamBytes.toByteArray());
                        } catch (IOException e) {
                            throw new BootstrapException(String.format("Failed to get file %s", object.getName()), e);
                        } finally {
                            // Runs whether or not the copy succeeded; deleting the file first
                            // empties the directory, so the directory delete can succeed.
                            tempFile.delete();
                            tempFile.getParentFile().delete();
                        }
                    }
                });
    }

    @Override
    public Observable<Boolean> healthCheck(String bucket) {
        // Wraps HealthCheckCommand as a single Boolean emission.
        return new HealthCheckCommand()
                .withBucketName(bucket).toObservable();
    }

    @Override
    public Observable<HashCode> getETag(BucketObject object) {
        return null;
    }

    @Override
    public void restart() {
        // Shuts the current client down and builds a new one from the merged CLIENT_CONFIG, so
        // config merged after the first getInstance takes effect here.
        if(s3Client != null){
            s3Client.shutdown();
        }
        s3Client = client();
    }


    /**
     * An inner class, not static, so every command reaches the enclosing instance's s3Client and
     * error listeners.
     */
    abstract class AWSCommand<T,C extends AWSCommand> extends AbstractCommand<T,C>{

        public AWSCommand(String name) {
            super(name);
        }
        /**
         * Each listener receives its own ErrorEvent wrapping the same exception.
         */
        protected void pushErrorEvent(Exception ex){
            for(EventListener<ErrorEvent> listener : errorListener.values()){
                listener.pushEvent(new ErrorEvent(ex));
            }
        }
        @Override
        protected boolean handle(Exception ex) {
            // Listeners are notified before AbstractCommand decides the outcome; its return value
            // is passed through unchanged.
            pushErrorEvent(ex);
            return super.handle(ex);
        }
    }

    class ListArtifactsCommand extends AWSCommand<Observable<BucketObject>,ListArtifactsCommand>{
        private ListRequest request;

        ListArtifactsCommand setRequest(ListRequest request) {
            this.request = request;
            return getThis();
        }

        ListArtifactsCommand() {
            super("cmd-aws-listArtifacts");
        }

        @Override
        protected Observable<BucketObject> execute() {
            String root = "";
            // The root is used only when the request asks for the installation prefix and
            // "s3.root" is set, e.g. root "inst" and prefix "libs/" list under "inst/libs/".
            if(CLIENT_CONFIG != null && request.isUseInstallationPrefix() && CLIENT_CONFIG.hasPath("s3.root"))
                root = CLIENT_CONFIG.getString("s3.root") + "/";

            LOGGER.debug("S3 root '{}'", root);
            final ListObjectsV2Request req =
                    new ListObjectsV2Request()
                            .withBucketName(request.getBucket())
                            .withPrefix(root + request.getPrefix());

            // Each page becomes a list of BucketObjects, and flatMap merges all pages into one
            // stream.
            return listObjects(req).
                            flatMap(new Func1<ListObjectsV2Result, Observable<BucketObject>>() {
                                @Override
                                public Observable<BucketObject> call(ListObjectsV2Result result) {
                                    return Observable
                                            .from(FluentIterable.from(result.getObjectSummaries())
                                                .transform(new Function<S3ObjectSummary, BucketObject>() {
                                                    @Override
                                                    public BucketObject apply(S3ObjectSummary input) {
                                                        LOGGER.debug("Getting object {}", input.getKey());
                                                        // Each object records the prefix actually used, its
                                                        // key and its size, and carries EMPTY_FILE until
                                                        // list() attaches a real eTag.
                                                        return new BucketObject(
                                                                    request.getBucket(),
                                                                    req.getPrefix(),
                                                                    input.getKey(),
                                                                    input.getSize(), ETagFile.EMPTY_FILE);
                                                    }
                                                }).toList());
                                }
                            }).filter(new Func1<BucketObject, Boolean>() {
                                    @Override
                                    public Boolean call(BucketObject bucketObject) {
                                        // The request predicate runs after mapping, so a ".eTag"
                                        // companion that fails it never reaches the pairing in
                                        // list().
                                        return request.getPredicate().apply(bucketObject);
                                    }
                                });
        }

        @Override
        protected ListArtifactsCommand getThis() {
            return this;
        }

        // emits one result per page, following continuation tokens until the listing is complete
        private Observable<ListObjectsV2Result> listObjects(final ListObjectsV2Request req) {
            // Pages are fetched synchronously on the subscribing thread, one listObjectsV2 call
            // per page.
            return Observable.unsafeCreate(new Observable.OnSubscribe<ListObjectsV2Result>() {
                @Override
                public void call(Subscriber<? super ListObjectsV2Result> subscriber) {
                    try {
                        ListObjectsV2Result result = null;
                        do {
                            result = s3Client.listObjectsV2(req);
                            subscriber.onNext(result);
                            // The next continuation token is written into the same request, so the
                            // following call fetches the next page; the loop ends at the first
                            // page that is not truncated.
                            req.setContinuationToken(result.getNextContinuationToken());
                        } while (result.isTruncated());
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LOGGER.error("Failed to list objects for bucket {} prefix {}", req.getBucketName(), req.getPrefix(), e);
                        subscriber.onError(e);
                    }
                }
            });
        }
    }


    class ArtifactDownloadCommand extends AWSCommand<Void, ArtifactDownloadCommand> {

        private BucketObject object;
        private File destination;
        private EngineCallback callback;

        public ArtifactDownloadCommand setObject(BucketObject object) {
            this.object = object;
            return getThis();
        }

        public ArtifactDownloadCommand setDestination(File destination) {
            this.destination = destination;
            return getThis();
        }

        public ArtifactDownloadCommand setCallback(EngineCallback callback) {
            this.callback = callback;
            return getThis();
        }

        public ArtifactDownloadCommand() {
            super("cmd-aws-download");
        }

        @Override
        protected Void execute() {
            // A new TransferManager over the shared client for each download; the finally block
            // stops its threads afterwards.
            final TransferManager xfer_mgr =
                    TransferManagerBuilder.standard().withS3Client(s3Client).build();

            final GetObjectRequest req = new GetObjectRequest(object.getBucket(), object.getName());

            // start() is called before the transfer, while stop() comes only from the completion
            // hook in download().
            callback.start();
            final Download xfer = xfer_mgr.download(req, destination,
                    new S3ProgressListener() {
                        // A running total for this download only, used in the debug log and the
                        // start message.
                        private long bytesTransferredTotal = 0;

                        @Override
                        public void progressChanged(ProgressEvent event) {
                            bytesTransferredTotal += event.getBytesTransferred();
                            if (LOGGER.isDebugEnabled()){
                                LOGGER.debug("Processing event {}. Transferred: {} Total {}",
                                        event,
                                        bytesTransferredTotal,
                                        object.getSize());
                            }
                            // Set on every event to the object size, which is why download() saves
                            // and restores the length.
                            callback.setLength(object.getSize());
                            if(ProgressEventType.TRANSFER_STARTED_EVENT == event.getEventType()) {
                                callback.tell( "Downloading: " + object.getName(), destination.getName(), bytesTransferredTotal);
                            }

                            // A failed transfer and a failed client request are treated alike;
                            // cancellation gets its own message.
                            if (ProgressEventType.TRANSFER_FAILED_EVENT == event.getEventType() ||
                                    ProgressEventType.CLIENT_REQUEST_FAILED_EVENT == event.getEventType()) {
                                throw new BootstrapException(
                                        String.format("Failed to download object %s to file %s",
                                                object.getName(),
                                                destination.getAbsolutePath()));
                            } else if (ProgressEventType.TRANSFER_CANCELED_EVENT == event.getEventType()) {
                                throw new BootstrapException(
                                        String.format("Canceled download object %s to file %s",
                                                object.getName(),
                                                destination.getAbsolutePath()));
                            }
                        }

                        @Override
                        public void onPersistableTransfer(PersistableTransfer transfer) {
                        }
                    });

            try {
                // Blocks until the transfer ends; interruption is wrapped in BootstrapException,
                // while SDK errors from the wait propagate unwrapped.
                xfer.waitForCompletion();
            } catch (InterruptedException e) {
                throw new BootstrapException(String.format("%s download failed to %s", object.getKey(),
                        destination.getAbsolutePath()), e);
            } finally {
                // stops the transfer threads of this download; the shared S3 client stays open
                xfer_mgr.shutdownNow(false);
            }
            // Void command: completion without an error is the only result.
            return null;
        }

        @Override
        protected ArtifactDownloadCommand getThis() {
            return this;
        }
    }

    class HealthCheckCommand extends AWSCommand<Boolean, HealthCheckCommand> {

        private String bucketName;

        public HealthCheckCommand withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return getThis();
        }

        public HealthCheckCommand() {
            super("cmd-aws-healthCheck");
        }

        @Override
        protected Boolean execute() {
            try {
                // A GET against a fixed host; only status 200 counts as healthy, and an I/O error
                // is logged and gives false.
                return Request.Get("https://artifacts.example/").execute().handleResponse(new ResponseHandler<Boolean>() {
                    @Override
                    public Boolean handleResponse(HttpResponse response) {
                        return response.getStatusLine().getStatusCode() == 200;
                    }
                });
            } catch (IOException ex) {
                LOGGER.error("Health check failed: {}", ex);
                return false;
            }
        }

        @Override
        protected HealthCheckCommand getThis() {
            return this;
        }

        @Override
        protected boolean handle(Exception ex) {
            LOGGER.warn("command='{}' failed with message: {}.", getName(), ex.getMessage());
            return false;
        }
    }
}
