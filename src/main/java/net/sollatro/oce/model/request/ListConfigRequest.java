/*
 * Request to list configuration options. It carries the ListInfo and hands itself to a new
 * ListConfigStarter, which runs the listing.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.ListInfo;
import net.sollatro.oce.starters.ListConfigStarter;
import net.sollatro.oce.starters.RequestStarter;

public class ListConfigRequest implements Request {

    private final ListInfo listInfo;

    public ListConfigRequest(ListInfo listInfo) {
        this.listInfo = listInfo;
    }

    @Override
    public RequestType getType() {
        return RequestType.LIST_CONFIG;
    }

    @Override
    public RequestStarter getStarter() {
        // A new starter is created on each call.
        return new ListConfigStarter(this);
    }

    public ListInfo getListInfo() {
        return listInfo;
    }
}
