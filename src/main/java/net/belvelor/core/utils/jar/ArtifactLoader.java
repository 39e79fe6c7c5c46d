/*
 * Contract for loaders that fetch an artifact's library files, filtered by a name predicate,
 * returning their URLs.
 */
package net.belvelor.core.utils.jar;

import com.google.common.base.Predicate;

import java.net.URL;
import java.util.List;

public interface ArtifactLoader {

    List<URL> load(final ArtifactInterface artifact, final Predicate<String> libFileTransferPredicate);

    ArtifactInterface.SourceType getSourceType();
}
