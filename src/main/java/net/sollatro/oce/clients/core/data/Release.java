/*
 * Read-only view of a release: label, version and an active flag.
 */
package net.sollatro.oce.clients.core.data;

public interface Release {

    String getLabel();

    String getVersion();

    Boolean getActive();
}
