/*
 * Immutable holder for a single integer cutoff, created directly or through a builder whose cutoff
 * stays zero if never set.
 */
package net.sollatro.oce.clients.validator.data;

public class Options {

    private final int cutoff;

    public Options(int cutoff) {
        this.cutoff = cutoff;
    }

    public int getCutoff() {
        return cutoff;
    }

    public static class Builder {

        private int cutoff;

        /**
         * Private, so builders come only from Options.builder().
         */
        private Builder() {
        }

        public Builder setCutoff(int cutoff) {
            this.cutoff = cutoff;
            return this;
        }

        public Options build() {
            return new Options(cutoff);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

}
