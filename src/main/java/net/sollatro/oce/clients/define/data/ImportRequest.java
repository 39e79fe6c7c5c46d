package net.sollatro.oce.clients.define.data;

import net.sollatro.oce.clients.util.EntityBuilder;
import net.sollatro.oce.clients.util.JsonEntityBuilder;

/**
 * A interface with required specification of an
 * iimport request.
 * <p/>
 */
public interface ImportRequest {

    /**
     *
     * @return id of the data package the import belongs to
     */
    long dataPackageId();

    /**
     * Defaults to a JSON body. File-based requests override this to send multipart data.
     */
    default EntityBuilder builder() {
        return new JsonEntityBuilder();
    }

}
