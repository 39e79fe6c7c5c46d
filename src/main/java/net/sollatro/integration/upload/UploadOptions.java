package net.sollatro.integration.upload;

/**
 * A interface used to provide configuration parameters for upload capabilities.
 *
 * @see Status
 * @see UploadListener
 */
public interface UploadOptions {
	/**
	 * Path of the file to upload.
	 *
	 * @return Source file to upload.
	 */
	String getSourceFile();
	
	/**
	 * The destination of the upload.
	 *
	 * @return Location where the uploaded file should be placed.
	 */
	String getDestination();
}
