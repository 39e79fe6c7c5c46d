/*
 * Holds the data package for exporting a validation report and reports the export validation
 * report type. Its starter is built from the data package alone, not from the request, and a new
 * one is made on each call.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.starters.ExportValidationReportStarter;
import net.sollatro.oce.starters.RequestStarter;

public class ExportValidationReportRequest implements Request {

    private final DataPackage dataPackage;

    public ExportValidationReportRequest(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    @Override
    public RequestType getType() {
        return RequestType.EXPORT_VALIDATION_REPORT;
    }

    @Override
    public RequestStarter getStarter() {
        return new ExportValidationReportStarter(dataPackage);
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }
}
