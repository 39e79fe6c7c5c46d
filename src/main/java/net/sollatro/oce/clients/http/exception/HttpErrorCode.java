/*
 * Maps each underlying HTTP exception code from BaseHttpException.Code to a client-side error code
 * string, so client errors carry their own code while reusing the underlying message text. Each
 * constant pairs one code string with one BaseHttpException.Code. getMessage delegates to that
 * paired code, and fromBootstrap goes the other way, from the paired code back to a constant.
 */
package net.sollatro.oce.clients.http.exception;

import net.belvelor.core.exceptions.BaseHttpException;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;

public enum HttpErrorCode implements ClientErrorCode {

    TIMEOUT_ERROR("PI.500.1.1", BaseHttpException.Code.TIMEOUT_ERROR),
    RESPONSE_ERROR("PI.500.1.2", BaseHttpException.Code.RESPONSE_ERROR),
    IO_ERROR("PI.500.1.3", BaseHttpException.Code.IO_ERROR),
    DATA_NOT_FOUND("PI.404.1.4", BaseHttpException.Code.DATA_NOT_FOUND),
    MISSING_CLIENT_NAME("PI.500.1.5", BaseHttpException.Code.MISSING_CLIENT_NAME),
    MISSING_CONFIG("PI.500.1.6", BaseHttpException.Code.MISSING_CONFIG),
    UNAUTHORIZED_ERROR("PI.401.1.7", BaseHttpException.Code.UNAUTHORIZED_ERROR),
    INVALID_PROXY_ERROR("PI.400.1.8", BaseHttpException.Code.INVALID_PROXY_ERROR),
    FORBIDDEN_ERROR("PI.403.1.9", BaseHttpException.Code.FORBIDDEN_ERROR),
    HTTP_ERROR("PI.500.1.10", BaseHttpException.Code.HTTP_EXCEPTION);

    private final String code;
    private final BaseHttpException.Code httpCode;

    HttpErrorCode(String code, BaseHttpException.Code httpCode) {
        this.code = code;
        this.httpCode = httpCode;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return httpCode.getMessage();
    }

    /**
     * Scans values() in order, comparing by identity, and returns the first constant whose paired
     * code matches. Any code with no constant here, including null, falls back to HTTP_ERROR.
     */
    public static HttpErrorCode fromBootstrap(BaseHttpException.Code code) {
        for (HttpErrorCode c: values()) {
            if (c.httpCode == code) {
                return c;
            }
        }
        return HTTP_ERROR;
    }

}
