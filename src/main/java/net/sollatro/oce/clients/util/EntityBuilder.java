/*
 * Collects key-value body fields, then turns them into an HTTP entity.
 */
package net.sollatro.oce.clients.util;

import org.apache.http.HttpEntity;

public interface EntityBuilder {

    EntityBuilder addBody(String key, String value);
    HttpEntity build();
}
