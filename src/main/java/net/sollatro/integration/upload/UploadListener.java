package net.sollatro.integration.upload;

/**
 * Interface which provides notification and status information related to an upload.
 */
public interface UploadListener {
	/**
	 * A session has stopped.
	 */
	public static final String SESSION_STOPPED = "Session stopped";
	
	/**
	 * A session has errored.
	 */
	public static final String SESSION_ERROR = "Session error";
	
	/**
	 * A file has errored.
	 */
	public static final String FILE_ERROR = "File error";
	
	/**
	 * A Session has started.
	 */
	public static final String SESSION_STARTED = "Session started";
	
	/**
	 * A file has started to be uploaded.
	 */
	public static final String FILE_STARTED = "File started";
	
	/**
	 * A file has finished uploading.
	 */
	public static final String FILE_COMPLETED = "File completed";
	
	/**
	 * Progress is being made with the upload.
	 */
	public static final String PROGRESS = "Progress";
	
	/**
	 * Callback to notify the caller of upload status.
	 *
	 * @param status Status related to the upload.
	 */
	void status(Status status);
	
	/**
	 * Returns the number of files that have been transferred during this upload.
	 *
	 * @return Number of files transferred.
	 */
	int getFileTransferCount();
	
	/**
	 * Denotes if the session is ready during the uploading process.
	 *
	 * @return true if the session is ready.
	 */
	boolean getSessionReady();
	
	/**
	 * Denotes if the session has stopped during the uploading process.
	 *
	 * @return true if the session has stopped.
	 */
	boolean getSessionStopped();
	
	/**
	 * Denotes if the session has recorded a failure during the uploading process.
	 *
	 * @return true if the session has failed.
	 */
	boolean getSessionFailed();
	
	/**
	 * Denotes that a file transfer has started during the uploading process.
	 *
	 * @return true if a file transfer has started.
	 */
	boolean getTransferStarted();
}
