package net.sollatro.integration.upload;

/**
 * Builds the {@link UploadOptions} object.
 *
 * @see UploadOptions
 */
public interface UploadOptionsBuilder {
	/**
	 * Creates an instance of the upload options.
	 *
	 * @return Instance of the uploading options.
	 */
	UploadOptions build();
}
