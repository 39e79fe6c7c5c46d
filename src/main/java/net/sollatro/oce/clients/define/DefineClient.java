package net.sollatro.oce.clients.define;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.define.data.ExportType;
import net.sollatro.oce.clients.define.data.FileImportRequest;
import net.sollatro.oce.clients.define.data.HistoryResponse;
import net.sollatro.oce.clients.define.data.IssueResponse;

import rx.Observable;

/**
 * A client API for the Define services on the Com services.
 */
public interface DefineClient {
    /**
     * Creates Define data from the specified Excel file.
     *
     * @param metadata an import request containing the metadata and file to be uploaded.
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> uploadExcel(FileImportRequest metadata);

    /**
     * Creates Define data from the specified Define XML file.
     *
     * @param metadata an import request containing the metadata and file to be uploaded.
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> uploadDefine(FileImportRequest metadata);

    /**
     * Creates Define data from the Define XML file which can be found in remote place.
     *
     * @param dataPackageId id of the data package
     * @param remoteDefine url of a remote define xml file.
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> remoteDefine(long dataPackageId, String remoteDefine);

    /**
     * Validates the Define metadata.
     *
     * @param dataPackageId the ID of the associated {@link net.sollatro.oce.model.datapackage.DataPackage DataPackage}.
     * @return an {@link Observable} of {@link IssueResponse} which represent the issues identified via the validation.
     */
    Observable<IssueResponse> validate(long dataPackageId);

    /**
     * Exports Define data from the data package.
     *
     * @param dataPackageId id of data packages to export
     * @param exportType the type of export to execute.
     * @param associationId an identifier for associating the create report with the
     *                      {@link net.sollatro.oce.model.datapackage.DataPackage}.
     * @param usePublished a flag which indicates whether the published version of define should be exported
     * @return an {@link Observable} representation of the exported file data.
     */
    Observable<InputStream> export(long dataPackageId, String associationId, ExportType exportType, boolean usePublished);

    /**
     * Exports a validation report from the data package.
     *
     * @param dataPackageId id of data packages to export
     * @param associationId an identifier for associating the create report with the
     *                      {@link net.sollatro.oce.model.datapackage.DataPackage}.
     * @return an {@link Observable} representation of the report file data.
     */
    Observable<InputStream> exportIssueReport(long dataPackageId, String associationId);

    /**
     * Retrieves the version history of the Define.
     *
     * @param dataPackageId id of data packages to get the history of the define
     * @return a {@link List} of {@link HistoryResponse}.
     */
    List<HistoryResponse> getHistory(long dataPackageId);

    /**
     * Creates empty Define data based on existing datasets in data package
     *
     * @param dataPackageId id of the data package
     * @param datasets the selected datasets.
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> createNewDefineFromMetadata(long dataPackageId, Collection<String> datasets);

    /**
     * Overwrite or merges existing Define data with datasets template.
     *
     * @param dataPackageId id of data packages to patch
     * @param datasets the selected datasets.
     * @param merge specify to merge metadata instead of rewriting
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> overwriteOrMergeWithMetadata(long dataPackageId, Collection<String> datasets, boolean merge);

    /**
     * Accepts the latest version of define.
     *
     * @param dataPackageId the id of data package whose latest define is accepted.
     * @return an {@link Observable} representation of the {@link IdResponse}.
     */
    Observable<IdResponse> acceptDefine(long dataPackageId);
}
