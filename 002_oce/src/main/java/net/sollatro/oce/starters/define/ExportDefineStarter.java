/*
 * Starts a define.xml export by passing the request's ExportDefine and the caller's listener to
 * the enterprise client's exportDefine. For each integer the client emits, it sends the same
 * listener a CompletedEvent. That event carries a SuccessResponse built from the integer and the
 * export's output path, and uses the integer as both total and current. Each item is then mapped
 * to null, so subscribers get Void items and only learn of completion or errors.
 */
package net.sollatro.oce.starters.define;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.events.CompletedEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.model.ExportDefine;
import net.sollatro.oce.model.request.ExportDefineRequest;
import net.sollatro.oce.model.response.SuccessResponse;
import net.sollatro.oce.starters.RequestStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class ExportDefineStarter implements RequestStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDefineStarter.class);

    private final ExportDefineRequest request;

    public ExportDefineStarter(ExportDefineRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?, ?>> listener) {

        ExportDefine exportDefine = request.getExportDefine();

        // The listener given to start is passed to the client as well, so the client's own events
        // and the completion event below reach the same listener.
        Observable<Integer> oResult = EnterpriseCli.getInstance().exportDefine(exportDefine, listener);

        // Total and current are both set to the emitted result, so the completed event reports
        // full progress, for example 12 of 12 when the client emits 12.
        return oResult
                .doOnNext(
                        result -> listener.listen(
                                CompletedEvent.Builder
                                        .builder()
                                        .setTarget(new SuccessResponse(
                                                result,
                                                exportDefine.getOutput().getAbsolutePath(),
                                                true))
                                        .setTotal(result)
                                        .setCurrent(result)
                                        .setLabel("Export define.xml")
                                        .build()
                        )
                )
                .map(integer -> null);

    }
}
