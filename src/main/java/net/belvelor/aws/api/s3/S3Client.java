package net.belvelor.aws.api.s3;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.InputStream;

import net.belvelor.aws.api.model.BucketObject;
import net.belvelor.core.callback.EngineCallback;
import net.belvelor.core.events.EventListener;

import rx.Observable;

/**
 *  The main embodiment of S3 support for Bootstrap
 */
public interface S3Client {

	/**
	 * Lists the objects from the bucket/prefix described by the request.
	 *
	 * @param listRequest {@link ListRequest}
	 */
	Observable<BucketObject> list(ListRequest listRequest);

	/**
	 * is it there?
	 *
	 * @param bucket the bucket
	 * @param key the key
	 * @return true, if successful
	 */
	Boolean doesObjectExist(String bucket, String key);

	/**
	 * Downloads the object and saves it to the specified destination.
	 *
	 * @param bucketObject the bucket object
	 * @param destination the destination
	 * @param engineCallback the engine callback
	 */
	Observable<Void> download(BucketObject bucketObject, File destination, EngineCallback engineCallback);

	/**
	 * Download the object as an {@link InputStream}.
	 *
	 * @param bucketObject the bucket object
	 * @return the object's content
	 */
	Observable<InputStream> download(BucketObject bucketObject) ;

	/**
	 * Checks if S3 bucket is in healthy state.
	 *
	 * @param bucket the bucket
	 * @return whether the bucket is healthy
	 */
	Observable<Boolean> healthCheck(String bucket);

	/**
	 * Gets the e tag.
	 *
	 * @param bucketObject the bucket object
	 * @return the e tag
	 */
	Observable<HashCode> getETag(BucketObject bucketObject);

	/**
	 * Restarts the client.
	 */
	void restart();

	/**
	 * sets an error handler for messages
	 *
	 * @param reference reference key of the listener
	 * @param eventHandler {@link EventListener}
	 */
	S3Client registerErrorListener(String reference, EventListener<ErrorEvent> eventHandler);

	/**
	 * Unregisters an error handler by reference key
	 *
	 * @param enginePath reference key the listener was registered with
	 * @return returns self
	 */
	S3Client unregisterErrorListener(final String enginePath);

	/**
	 * Removes all listeners on this instance
	 *
	 * @return this instance for chaining
	 */
	S3Client unregisterAllErrorListeners();

	/**
	 * uploads a file to s3
	 *
	 * @param bucket {@link String}
	 * @param key    {@link String}
	 * @param source {@link InputStream}
	 * @return {@link Observable<Boolean>}
	 */
	Observable<Boolean> upload(final String bucket, final String key, final InputStream source);
}
