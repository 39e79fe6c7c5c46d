package net.belvelor.aws.api.model;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.hash.HashCode;

import net.belvelor.core.integrity.ETagFile;

/**
 * BucketObject is a file/folder object in bucket.
 */
public class BucketObject {

	private static final HashCode NULL_HASH = HashCode.fromInt(0);

	private final String bucket;

	private final String path;

	private final String name;

	private final long size;

	private final ETagFile eTag;

	/**
	 * Instantiates a new bucket object.
	 *
	 * @param bucket the bucket
	 * @param path the path
	 * @param name the file name
	 * @param size the size
	 * @param eTag the e tag
	 */
	public BucketObject(final String bucket, final String path, final String name, final long size, final ETagFile eTag) {
		this.bucket = bucket;
		this.path = path;
		this.name = name;
		this.size = size;
		// A null eTag is stored as the shared ETagFile.EMPTY_FILE, so getETag never returns null
		// and hasETag can compare by identity.
		this.eTag = Optional.fromNullable(eTag).or(ETagFile.EMPTY_FILE);
	}

	/**
	 * Instantiates a new bucket object.
	 *
	 * @param other            the other
	 * @param eTag         the e tag
	 */
	public BucketObject(final BucketObject other, final ETagFile eTag) {
		this.bucket = other.bucket;
		this.path = other.path;
		this.name = other.name;
		this.size = other.size;
		// A null eTag clears the tag to EMPTY_FILE rather than keeping the one from other.
		this.eTag = Optional.fromNullable(eTag).or(ETagFile.EMPTY_FILE);
	}

	public String getBucket() {
		return this.bucket;
	}

	public String getName() {
		return this.name;
	}

	public long getSize() {
		return this.size;
	}

	public ETagFile getETag() {
		return this.eTag;
	}

	public boolean hasETag() {
		// Identity check: only the shared EMPTY_FILE instance counts as no tag.
		return this.eTag != null && this.eTag != ETagFile.EMPTY_FILE;
	}

	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		// Nulls are dropped, so bucket "b", path "p", name "n", size 42 gives "b-p-n-42", and a
		// null path gives "b-n-42".
		return Joiner.on('-').skipNulls().join(this.bucket, this.path, this.name, this.size);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("bucket", Strings.nullToEmpty(this.bucket))
				.add("path", Strings.nullToEmpty(this.path))
				.add("name", Strings.nullToEmpty(this.name))
				.add("size", this.size)
				.add("key", getKey())
				.toString();
	}
}
