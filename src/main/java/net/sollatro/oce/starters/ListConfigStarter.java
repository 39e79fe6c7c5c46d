/*
 * Runs a list-configuration request. It asks EnterpriseCli to list options for the request's
 * ListInfo, and for each count emitted it reports completion to the listener.
 */
package net.sollatro.oce.starters;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.events.CompletedEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.model.ListInfo;
import net.sollatro.oce.model.request.ListConfigRequest;
import net.sollatro.oce.model.response.SuccessResponse;

import rx.Observable;

public class ListConfigStarter implements RequestStarter {

    private final ListConfigRequest request;

    public ListConfigStarter(ListConfigRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?, ?>> listener) {
        final ListInfo listInfo = request.getListInfo();
        EnterpriseCli cli = EnterpriseCli.getInstance();
        // Each count is mapped to null at the end to fit the Observable<Void> return type.
        return cli.listOptions(listInfo, listener).doOnNext(count -> {
            // total and current are both the count, so the event shows full progress; the response
            // carries the count and the output path.
            listener.listen(CompletedEvent.Builder.builder()
                    .setTarget(new SuccessResponse(count, listInfo.getOutput().getAbsolutePath()))
                    .setTotal(count).setCurrent(count)
                    .setLabel("List configuration")
                    .build());
        }).map(count -> null);
    }
}
