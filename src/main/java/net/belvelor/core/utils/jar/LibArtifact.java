/*
 * Describes a jar library artifact built through a fluent Builder, whose constructor chooses the
 * file predicate handed to the Artifact superclass from the source type. JAR sources use the
 * root-and-name jar predicate and S3 sources the name-only one. Every other type, null included,
 * wraps the jar predicate in LibPredicate, which also weighs the library's modification time
 * against the running jar. Library artifacts are never temporary and always overwrite existing
 * files.
 */
package net.belvelor.core.utils.jar;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

import net.belvelor.core.proxy.ProxyVersionedInterface;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibArtifact extends Artifact {
    private final boolean useSystemLoader;
    private final List<String> additionalClasses;

    /**
     * Create a new LibArtifact
     */
    private LibArtifact(Builder builder) {
        // versionInfo must be set before build(), since its runtime class is taken here; that
        // class also goes to LibPredicate for the jar lookup.
        super(builder.root,
                builder.name,
                "jar",
                builder.versionInfo.getClass(),
                builder.destination,
                (builder.sourceType == ArtifactInterface.SourceType.JAR) ? JarUtils.jarPredicate(builder.root, builder.name) : (builder.sourceType == ArtifactInterface.SourceType.S3) ?
                        JarUtils.jarPredicate(null, builder.name) : new LibPredicate(JarUtils.jarPredicate(builder.root, builder.name), builder.hasService, builder.versionInfo.getClass()));
        this.useSystemLoader = builder.useSystemLoader;
        this.additionalClasses = builder.additionalClasses;
    }

    @Override
    public boolean isUseSystemLoader() {
        return useSystemLoader;
    }

    @Override
    public boolean isTemp() {
        return false;
    }
    @Override
    public boolean isOverwriteExisting() {
        return true;
    }

    @Override
    public List<String> forClasses() {
        // A null list becomes an empty immutable list; a non-null list is returned as the builder
        // supplied it.
        return additionalClasses == null ? ImmutableList.of() : additionalClasses;
    }

    /**
     * Every setting is optional except versionInfo; unset booleans default to false and unset
     * references to null.
     */
    public static class Builder {
        private ArtifactInterface.SourceType sourceType;
        private String root;
        private String name;
        private File destination;
        private boolean hasService;
        private ProxyVersionedInterface versionInfo;
        private boolean useSystemLoader;
        private List<String> additionalClasses;

        public Builder withSourceType(ArtifactInterface.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder withRoot(String root) {
            this.root = root;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withDestination(File destination) {
            this.destination = destination;
            return this;
        }

        public Builder withHasService(boolean hasService) {
            this.hasService = hasService;
            return this;
        }

        public Builder withVersionInfo(ProxyVersionedInterface versionInfo) {
            this.versionInfo = versionInfo;
            return this;
        }

        public Builder withUseSystemLoader(boolean useSystemLoader) {
            this.useSystemLoader = useSystemLoader;
            return this;
        }

        public Builder withAdditionalClasses(List<String> additionalClasses) {
            this.additionalClasses = additionalClasses;
            return this;
        }

        public Artifact build() {
            return new LibArtifact(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Decides for each library path whether it passes, gating the default jar predicate on whether
     * the library file is newer than the jar holding the configured class.
     */
    static class LibPredicate implements Predicate<String> {
        private Logger LOGGER = LoggerFactory.getLogger(LibArtifact.class);
        private final Predicate<String> defaultPredicate;
        private final boolean hasService;
        private final Class clazz;

        LibPredicate(final Predicate<String> defaultPredicate, final boolean hasService, final Class clazz) {
            this.defaultPredicate = defaultPredicate;
            this.hasService = hasService;
            this.clazz = clazz;
        }

        @Override
        public boolean apply(final String input) {
            // A null path never passes.
            if (input == null) { return false; }
            String jarName = JarUtils.getJarFile(clazz);
            // Outside a packaged jar, or when no jar name is found for the class, only the default
            // predicate decides.
            if (StringUtils.isBlank(jarName) || !JarUtils.isRunningJar()) {
                // Running in dev mode.
                LOGGER.debug("Running in dev mode.");
                return defaultPredicate.apply(input);
            }

            File jarFile = new File(jarName);
            File lib = new File(input);

            // True only when the library was modified strictly after the main jar.
            boolean isFileNewer = FileUtils.isFileNewer(lib, jarFile);
            LOGGER.debug("Testing lib {} against main jar {} to see if it is newer {}", lib, jarFile,
                    BooleanUtils.toStringTrueFalse(isFileNewer));
            // An older library with no service passes outright, skipping the default predicate;
            // with a service it is rejected. A newer library falls through to the default
            // predicate.
            if (!isFileNewer) {
                if (!hasService) {
                    // Newer test failed but there is no service; it will need to get updated.
                    LOGGER.warn("Newer test failed. Current lib {} will need to be updated but there is no service {}", input, jarName);
                    return true;
                }
                LOGGER.warn("Newer test failed. Current lib {} will be updated {}", input, jarName);
                return false;
            }
            return defaultPredicate.apply(input);
        }
    }
}
