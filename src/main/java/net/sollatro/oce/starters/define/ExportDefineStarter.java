/*
 * Exports a define.xml through the Enterprise client and sends the listener one completion event
 * per emitted result. The emitted integer is used as both the event's total and its current value,
 * so the event always reads as finished, and the output file's absolute path goes into the
 * SuccessResponse. The returned stream itself carries no values.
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

import rx.Observable;

public class ExportDefineStarter implements RequestStarter {

    private final ExportDefineRequest request;

    public ExportDefineStarter(ExportDefineRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?,?>> listener) {
        final ExportDefine exportDefine = request.getExportDefine();
        EnterpriseCli cli = EnterpriseCli.getInstance();
        Observable<Integer> oResult = cli.exportDefine(exportDefine, listener);
        // The event is sent inside doOnNext, so it fires only after subscription and once for each
        // value the export emits.
        return oResult.doOnNext(result -> {
            listener.listen(CompletedEvent.Builder.builder()
                    .setTarget(new SuccessResponse(
                            result, exportDefine.getOutput().getAbsolutePath(), true))
                    .setTotal(result.longValue()).setCurrent(result.longValue())
                    .setLabel("Export define.xml")
                    .build());
        }).map(integer -> null);
    }
}
