/*
 * Starts an import of validation metadata as an Observable. It looks up the data packages that
 * match the request, fails when none match, and runs the import through the define service for
 * each package found.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.clients.EnterpriseCli;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.starters.RequestStarter;

import rx.Observable;

public class ImportValidationMetadataRequestStarter implements RequestStarter {
    private final ImportValidationMetadataRequest request;

    public ImportValidationMetadataRequestStarter(ImportValidationMetadataRequest request) {
        this.request = request;
    }

    @Override
    public Observable<Void> start(Listener<StateEvent<?, ?>> listener) {

        EnterpriseCli cli = EnterpriseCli.getInstance();

        // switchIfEmpty turns an empty lookup into a not-found CLIException. flatMap then imports
        // for every package emitted, and each result is mapped to null so that the stream carries
        // no import data.
        return cli.possibleDataPackages(request.dataPackage(), listener)
                .switchIfEmpty(Observable.error(new CLIException(DataExceptions.NOTFOUND_DATAPACKAGE)))
                .flatMap(response -> cli.defineService().importValidationMetadata(
                    (DataPackageResponse) response, request.variables(), request.isAutomerge()))
                .map(response -> null);
    }
}
