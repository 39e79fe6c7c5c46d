/*
 * Result of a get-or-create lookup: the found or new object, whether it was created, and a boxed
 * parent id that may be null.
 */
package net.sollatro.oce.services.data;

public class GetOrCreateResponse<T> {

    private final T response;
    private final boolean created;
    private final Long parentId;

    public GetOrCreateResponse(T response, boolean created, Long parentId) {
        this.response = response;
        this.created = created;
        this.parentId = parentId;
    }

    public T getResponse() {
        return response;
    }

    public boolean isCreated() {
        return created;
    }

    public Long getParentId() {
        return parentId;
    }
}
