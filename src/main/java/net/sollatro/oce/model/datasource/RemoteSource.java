/*
 * Data source for a remote location given as a string, assembled through the nested Builder; its
 * three settings are copied once into final fields. When no schema was set, getSchema derives one
 * from the remote string via Schema.fromPath on every call.
 */
package net.sollatro.oce.model.datasource;

import joptsimple.internal.Strings;

public class RemoteSource extends AbstractDataSource {

    private final String remote;

    private final Schema schema;

    private final boolean cleanup;

    public RemoteSource(Builder builder) {
        this.remote = builder.remote;
        this.schema = builder.schema;
        this.cleanup = builder.cleanup;
    }

    @Override
    public boolean isValid() {
        // Uses the explicit or derived schema, so a non-empty remote that resolves to FILE is
        // still rejected, as is a null or empty one.
        return !Strings.isNullOrEmpty(remote) && getSchema() != Schema.FILE;
    }

    @Override
    public String getAbsolutePath() {
        return remote;
    }

    @Override
    public Schema getSchema() {
        return schema != null ? schema : Schema.fromPath(remote);
    }

    @Override
    public boolean isCleanup() {
        return this.cleanup;
    }

    public static class Builder {

        private String remote;

        private Schema schema;

        /**
         * Defaults to false, so sources are kept unless setCleanup(true) is called.
         */
        private boolean cleanup;

        public Builder setRemote(String remote) {
            this.remote = remote;
            return this;
        }

        public Builder setSchema(Schema schema) {
            this.schema = schema;
            return this;
        }

        public Builder setCleanup(boolean cleanup) {
            this.cleanup = cleanup;
            return this;
        }

        public RemoteSource build() {
            return new RemoteSource(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

}
