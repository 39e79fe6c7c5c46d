/*
 * Converts a define spreadsheet into a define XML file through the Enterprise client and reports
 * progress to the given listener. A start event with a total of one is sent first, each conversion
 * result becomes a completion event holding the XML path, and the returned stream carries no
 * values, only completion or error.
 */
package net.sollatro.oce.starters.define;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.events.CompletedEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.model.DefineConversionInfo;
import net.sollatro.oce.model.request.DefineRequest;
import net.sollatro.oce.model.request.RequestType;
import net.sollatro.oce.model.response.SuccessResponse;
import net.sollatro.oce.starters.RequestStarter;
import net.sollatro.oce.utils.ProcessUtils;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;

public class DefineStarter implements RequestStarter {

    private final DefineRequest request;

    public DefineStarter(DefineRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?,?>> listener) {
        DefineConversionInfo info = request.getInfo();
        // A missing info yields an error stream rather than a thrown exception.
        if(info == null) {
            return Observable.error(new CLIException(
                    String.format("Unexpected request for validation. type=%s", RequestType.DEFINE)
            ));
        }

        // The start event is sent as soon as start is called, before anyone subscribes to the
        // returned stream, and its text shows only file names, not full paths.
        listener.listen(ProcessUtils.buildStartEvent(info, String.format("Convert define from %s to %s using %s",
                FilenameUtils.getName( info.getExcelFile().getAbsolutePath() ),
                FilenameUtils.getName(info.getXmlFile().getAbsolutePath()),
                "Enterprise"
        ) , 1L));
        EnterpriseCli cli = EnterpriseCli.getInstance();
        Observable<Integer> oResult = cli.convertDefine(info, listener);
        return oResult.doOnNext(result -> {
            listener.listen(CompletedEvent.Builder.builder()
                    .setTarget(new SuccessResponse(
                            result, info.getXmlFile().getAbsolutePath()))
                    .setTotal(1l).setCurrent(1l)
                    .setLabel("convert-define")
                    .build());
        }).map(integer -> null);
    }
}
