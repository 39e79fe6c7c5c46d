/*
 * Holds an immutable set of options for listing S3 objects. A Builder collects the values through
 * fluent setters, and build() passes it to the private constructor, which copies each field once.
 * Unless set otherwise, bucket and prefix are null, the predicate accepts any non-null object, and
 * both flags are true. Only getPredicate is public.
 */
package net.belvelor.aws.api.s3;

import com.google.common.base.Predicate;

import net.belvelor.aws.api.model.BucketObject;

/**
 * Parameters for {@link S3Client#list(ListRequest)}.
 */
public class ListRequest {

	private final String bucket;

	private final String prefix;

	private final Predicate<BucketObject> predicate;

	private final boolean downloadEtag;

	private final boolean useInstallationPrefix;

	/**
	 * Copies the values, so changing the builder later does not affect a request that was already
	 * built.
	 */
	private ListRequest(final Builder builder) {
		this.bucket = builder.bucket;
		this.prefix = builder.prefix;
		this.predicate = builder.predicate;
		this.downloadEtag = builder.downloadEtag;
		this.useInstallationPrefix = builder.useInstallationPrefix;
	}

	String getBucket() {
		return this.bucket;
	}

	String getPrefix() {
		return this.prefix;
	}

	public Predicate<BucketObject> getPredicate() {
		return this.predicate;
	}

	boolean isDownloadEtag() {
		return this.downloadEtag;
	}

	boolean isUseInstallationPrefix() {
		return this.useInstallationPrefix;
	}

	/**
	 * Builder
	 */
	public static class Builder {

		private String bucket;

		private String prefix;

		/**
		 * The default filter rejects only null objects.
		 */
		private Predicate<BucketObject> predicate = new Predicate<BucketObject>() {

			@Override
			public boolean apply(final BucketObject input) {
				return input != null;
			}
		};

		private boolean downloadEtag = true;

		private boolean useInstallationPrefix = true;

		// CHECKSTYLE:OFF
		public ListRequest.Builder withBucket(final String bucket) {
			this.bucket = bucket;
			return this;
		}

		public ListRequest.Builder withPrefix(final String prefix) {
			this.prefix = prefix;
			return this;
		}

		/**
		 * A null argument is stored as given and replaces the default filter.
		 */
		public ListRequest.Builder withPredicate(final Predicate<BucketObject> predicate) {
			this.predicate = predicate;
			return this;
		}

		public ListRequest.Builder withDownloadEtag(final boolean downloadEtag) {
			this.downloadEtag = downloadEtag;
			return this;
		}

		public ListRequest.Builder withUseInstallationPrefix(final boolean useInstallationPrefix) {
			this.useInstallationPrefix = useInstallationPrefix;
			return this;
		}
		// CHECKSTYLE:ON

		/**
		 * * build
		 *
		 * @return {@link ListRequest}
		 */
		public ListRequest build() {
			// Each call yields a separate request, so one builder can produce several.
			return new ListRequest(this);
		}
	}

	public static ListRequest.Builder builder() {
		return new ListRequest.Builder();
	}
}
