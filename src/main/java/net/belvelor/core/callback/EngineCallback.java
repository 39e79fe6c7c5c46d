/*
 * Base for engine progress callbacks, backed by one static cache that maps version strings to
 * callback instances. A subclass constructor given a plain version registers itself under that
 * version. forEngine returns the registered instance or, if there is none, creates and caches a
 * quiet callback whose tell discards all text. Quiet instances are keyed "<version>-QUIET", and
 * the constructor cuts that suffix off so the instance still reports the plain version.
 */
package net.belvelor.core.callback;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class EngineCallback {

    /**
     * Process-wide cache with no size or expiry limit configured, so an entry stays until a later
     * put under the same key replaces it.
     */
    private static Cache<String, EngineCallback> CALLBACK_CACHE = CacheBuilder.newBuilder().concurrencyLevel(5).initialCapacity(10).build();
    public static final String SUB_TASK_PREFIX = "Sub-task: ";
    private long length;
    private final String engineVersion;
    private final File engineFolder;

    public static class QuietBuilder extends Builder<EngineCallback, QuietBuilder> {

        @Override
        protected QuietBuilder getThis() {
            return this;
        }

        @Override
        public EngineCallback build() {
            // skipNulls drops a null version, so version "1.2" gives the key "1.2-QUIET" and no
            // version gives "QUIET".
            final String key = Joiner.on('-').skipNulls().join(engineVersion, "QUIET");
            try {
                return CALLBACK_CACHE.get(key, new Callable<EngineCallback>() {
                    @Override
                    public EngineCallback call() throws Exception {
                        // The builder's own version is overwritten with the key. The constructor
                        // then splits "1.2-QUIET" and keeps "1.2", so the cached instance reports
                        // the plain version.
                        return newQuiet(setEngineVersion(key));
                    }
                });
            } catch (ExecutionException e) {
                return newQuiet(setEngineVersion(key));
            }
        }

    }

    public static EngineCallback QUIET(final QuietBuilder builder) {
        final String key = Joiner.on('-').skipNulls().join(builder.engineVersion, "QUIET");
        try {
            return CALLBACK_CACHE.get(key, new Callable<EngineCallback>() {
                @Override
                public EngineCallback call() throws Exception {
                    return newQuiet(builder.setEngineVersion(key));
                }
            });
        } catch (ExecutionException e) {
            return newQuiet(builder.setEngineVersion(key));
        }
    }

    /**
     * B is the concrete builder type, returned by getThis so that chained setters keep the
     * subclass type.
     */
    abstract public static class Builder<T extends EngineCallback, B extends Builder> {

        protected String engineVersion;
        protected File engineFolder;
        protected Class resourceClass;

        public B setEngineVersion(String engineVersion) {
            this.engineVersion = engineVersion;
            return getThis();
        }

        public B setEngineFolder(File engineFolder) {
            this.engineFolder = engineFolder;
            return getThis();
        }

        public B setResourceClass(Class resourceClass) {
            this.resourceClass = resourceClass;
            return getThis();
        }

        /**
         * Copies only the folder and version; resourceClass keeps whatever was set before.
         */
        public B from(T callback) {
            this.engineFolder = callback.getEngineFolder();
            this.engineVersion = callback.getEngineVersion();

            return getThis();
        }

        protected abstract B getThis();

        public abstract T build();

    }

    protected EngineCallback(Builder builder) {
        this.engineFolder = builder.engineFolder;
        // Only a non-empty version can be split or registered; a null or empty version is stored
        // unchanged.
        if (!Strings.isNullOrEmpty(builder.engineVersion)) {
            final List<String> keys = Lists.newArrayList(Splitter.on('-').split(builder.engineVersion));
            // A '-' marks a suffixed key such as "1.2-QUIET". Only the first segment is kept and
            // the instance is not registered under it, because quiet instances are stored by the
            // cache loader under the full key. A version like "1.2-beta" is likewise cut to "1.2".
            if (keys.size() > 1) {
                this.engineVersion = keys.get(0);
            } else {
                this.engineVersion = builder.engineVersion;
                // A later instance with the same version replaces this entry, so forEngine returns
                // the most recently constructed callback for that version.
                CALLBACK_CACHE.put(this.engineVersion, this);
            }
        } else {
            this.engineVersion = builder.engineVersion;
        }
    }

    public String getEngineVersion() {
        return engineVersion;
    }


    public File getEngineFolder() {
        return engineFolder;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void start() {
        // do nothing
    }

    public void stop() {
        // do nothing
    }

    abstract public void tell(String text, String eol, long now);

    public long getLength() {
        return length;
    }

    /**
     * Advances the counter by exactly one; eol is not used here.
     */
    public void extendBy(String eol) {
        length++;
    }

    /**
     * A null version is looked up as "". When nothing is registered, a quiet callback built from a
     * copy of the builder's settings is cached under that version. Later calls then get the same
     * quiet instance until a real callback with that version is constructed and replaces it.
     */
    public static <T extends EngineCallback, B extends Builder> EngineCallback forEngine(final Builder<T, B> builder) {
        try {
            return CALLBACK_CACHE.get(Strings.nullToEmpty(builder.engineVersion), new Callable<EngineCallback>() {
                @Override
                public EngineCallback call() throws Exception {
                    return QUIET(quiet(builder));
                }
            });
        } catch (ExecutionException e) {
            return QUIET(quiet(builder));
        }
    }

    private static EngineCallback newQuiet(final Builder builder) {
        return new EngineCallback(builder) {
            @Override
            public void tell(String text, String eol, long now) {
                // do nothing
            }
        };
    }

    public static QuietBuilder quiet() {
        return new QuietBuilder();
    }

    /**
     * Copying into a fresh QuietBuilder keeps the caller's builder unchanged when QUIET overwrites
     * the version with its cache key.
     */
    private static <T extends EngineCallback, B extends Builder> QuietBuilder quiet(final Builder<T, B> builder) {
        return quiet().setEngineFolder(builder.engineFolder)
                .setEngineVersion(builder.engineVersion)
                .setResourceClass(builder.resourceClass);
    }

}
