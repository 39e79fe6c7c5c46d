/*
 * Holds the parameters of one file upload into a data package: the file, an optional define id and
 * whether an adapter is used.
 */
package net.sollatro.oce.clients.define.data;

import java.io.File;

public class FileUploadRequest {
	private final long _dataPackageId;
	private final Long _defineId;
	private final boolean _usingAdapter;
	private final File _file;

	/**
	 * Defaults usingAdapter to false.
	 */
	public FileUploadRequest(final long dataPackageId, final Long defineId, final File file) {
		this(dataPackageId, defineId, file, false);
	}

	public FileUploadRequest(final long dataPackageId, final Long defineId, final File file,
			final boolean usingAdapter) {
		_dataPackageId = dataPackageId;
		_defineId = defineId;
		_file = file;
		_usingAdapter = usingAdapter;
	}

	public long getDataPackageId() {
		return _dataPackageId;
	}

	public boolean isUsingAdapter() {
		return _usingAdapter;
	}

	/**
	 * Only a null define id makes the upload count as new.
	 */
	public boolean isNew() {
		return _defineId == null;
	}

	public File getFile() {
		return _file;
	}
}
