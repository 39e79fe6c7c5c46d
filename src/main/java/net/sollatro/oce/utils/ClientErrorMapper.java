/*
 * Translates a client-layer error code into a CLI error code, or returns null when it has no
 * translation. DEFAULT maps a missing standard to UNKNOWN_STANDARD and both define-related codes
 * to NOTFOUND_DEFINES. Any other code yields null, which lets getErrorCode go on to search the
 * cause chain.
 */
package net.sollatro.oce.utils;

import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.define.exception.DefineErrorCode;
import net.sollatro.oce.clients.standards.exception.StandardErrorCode;
import net.sollatro.oce.exceptions.CLIExceptionCode;
import net.sollatro.oce.exceptions.DataExceptions;

public interface ClientErrorMapper {

    ClientErrorMapper DEFAULT = clientErrorCode -> {
        if(clientErrorCode == StandardErrorCode.STANDARD_DATA_NOT_FOUND) {
            return DataExceptions.UNKNOWN_STANDARD;
        }
        if(clientErrorCode == DefineErrorCode.NOTFOUND_DEFINES) {
            return DataExceptions.NOTFOUND_DEFINES;
        }
        if(clientErrorCode == DefineErrorCode.NODATA_ISSUES) {
            return DataExceptions.NOTFOUND_DEFINES;
        }
        return null;
    };

    CLIExceptionCode map(ClientErrorCode clientErrorCode);
}
