/*
 * Carries the export settings for a define export and reports the export define type. Each call to
 * getStarter creates a fresh starter that receives this request and reads the settings through
 * getExportDefine.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.ExportDefine;
import net.sollatro.oce.starters.RequestStarter;
import net.sollatro.oce.starters.define.ExportDefineStarter;

public class ExportDefineRequest implements Request {

    ExportDefine exportDefine;

    public ExportDefineRequest(ExportDefine exportDefine) {
        this.exportDefine = exportDefine;
    }

    @Override
    public RequestType getType() {
        return RequestType.EXPORT_DEFINE;
    }

    public ExportDefine getExportDefine() {
        return exportDefine;
    }

    @Override
    public RequestStarter getStarter() {
        return new ExportDefineStarter(this);
    }
}
