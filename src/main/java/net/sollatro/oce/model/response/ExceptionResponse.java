/*
 * Response that turns a throwable into one error text, combining the process error code for it
 * with the messages along its cause chain.
 */
package net.sollatro.oce.model.response;

import java.util.stream.Collectors;

import net.sollatro.oce.utils.CliErrorUtils;
import net.sollatro.oce.utils.ClientErrorMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionResponse implements Response {

    private String exception;

    public ExceptionResponse(Throwable error) {
        // A null error leaves exception null. Example: take an error "Upload failed" caused by one
        // with the same message, which is in turn caused by "Connection reset". Blank and repeated
        // messages drop out, and the message part becomes "Upload failed - Connection reset".
        if (error != null) {
            // the error code, then the messages of the error and its causes
            this.exception = CliErrorUtils.report(CliErrorUtils.getProcessException(error, ClientErrorMapper.DEFAULT),
                    ExceptionUtils.getThrowableList(error).stream().map(Throwable::getLocalizedMessage)
                            .filter(StringUtils::isNotBlank).distinct().collect(Collectors.joining(" - ")));
        }
    }

    @Override
    public ResponseType getType() {
        return ResponseType.EXCEPTION;
    }

    @Override
    public String getException() {
        return exception;
    }

    @Override
    public void setException(String exception) {
        this.exception = exception;
    }
}
