/*
 * Declares the reactive data-package operations: list a study's packages, look one up by name
 * within a study or by its own id, and create or update one from an input, group ids and a name.
 */
package net.sollatro.oce.clients.datapackages;

import java.util.Collection;

import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;

import rx.Observable;

public interface DataPackageClient {

    Observable<DataPackageResponse> getDataPackages(long studyId);

    Observable<DataPackageResponse> getDataPackageByName(long studyId, String name);

    Observable<DataPackageResponse> getDataPackageById(long dataPackageId);

    Observable<DataPackageResponse> createDataPackage(DataPackageInput dataPackageInput, Collection<Long> groupIds, String name);

    Observable<DataPackageResponse> updateDataPackage(DataPackageInput dataPackageInput, Collection<Long> groupIds, String name);

}
