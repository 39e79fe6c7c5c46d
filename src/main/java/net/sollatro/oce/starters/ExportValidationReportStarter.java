/*
 * Looks up the stored data package that matches the given one and fetches its validation results,
 * completing without values once they arrive. An empty lookup becomes a NOTFOUND_DATAPACKAGE
 * error, and every other failure, including one from the results call, is reported as
 * DATAPACKAGE_NOT_VALIDATED.
 */
package net.sollatro.oce.starters;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.model.datapackage.DataPackage;

import rx.Observable;

public class ExportValidationReportStarter implements RequestStarter {

    private final DataPackage dataPackage;

    public ExportValidationReportStarter(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?, ?>> listener) {
        EnterpriseCli cli = EnterpriseCli.getInstance();
        return cli.possibleDataPackages(this.dataPackage, listener)
                .switchIfEmpty(Observable.error(new CLIException(DataExceptions.NOTFOUND_DATAPACKAGE)))
                .flatMap(response -> cli.validationService().getResults(0L, this.dataPackage, response.getId()))
                .onErrorResumeNext( err -> {
                    // The not-found error raised by switchIfEmpty passes through unchanged here;
                    // without this check it would be rewritten as not-validated.
                    if(err instanceof CLIException) {
                        CLIException ex = (CLIException) err;
                        if(ex.getCode() == DataExceptions.NOTFOUND_DATAPACKAGE) {
                            return Observable.error(ex);
                        }
                    }
                    return Observable.error(new CLIException(DataExceptions.DATAPACKAGE_NOT_VALIDATED));
                }).map(response -> null);
    }
}
