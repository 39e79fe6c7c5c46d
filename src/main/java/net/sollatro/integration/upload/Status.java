package net.sollatro.integration.upload;

import java.util.UUID;

/**
 * Read-only snapshot of upload progress passed to UploadListener.status; byte counts and elapsed
 * time are boxed Long objects.
 */
public interface Status {
	String getMessage();
	
	String getSessionId();
	
	UUID getXferId();
	
	String getCurrentFile();
	
	Long getCurrentBytes();
	
	Long getTotalBytes();
	
	Long getTotalTransferredBytes();
	
	Long getElapsedUSec();
	
	String getErrorReason();
	
	@Override
	String toString();
}
