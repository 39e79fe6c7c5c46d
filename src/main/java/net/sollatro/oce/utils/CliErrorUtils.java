/*
 * Turns arbitrary throwables into CLI error codes and into report text for users. getErrorCode
 * does the core work: it checks the throwable itself, then asks a ClientErrorMapper about any
 * client error code, then walks the cause chain for a CLIException or a permission-denied
 * IOException. getProcessException and report build on its result, report lines take the form
 * ref::message::detail, and toCode turns a dotted ref into an integer.
 */
package net.sollatro.oce.utils;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.model.ExceptionCode;
import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.CLIExceptionCode;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class CliErrorUtils {

    /**
     * Matches an IOException whose message contains denied in any letter case; a null message does
     * not match.
     */
    private static final Predicate<Throwable> PERMISSION_DENIED_CAUSE = input -> input instanceof IOException
            && StringUtils.containsIgnoreCase(input.getMessage(), "denied");

    public final static String setupURL = "Review the setup documentation " +
        "https://help.example/articles/setup-via-api-cli";

    private CliErrorUtils() {
        super();
    }

    public static CLIExceptionCode getErrorCode(Throwable ex, ClientErrorMapper mapper) {
        if(ex == null) {
            return CLIExceptionCode.GENERAL_EXCEPTION;
        }
        if(ex instanceof CLIException) {
            return ((CLIException)ex).getCode();
        }
        if(ex instanceof BootstrapException &&
                ((BootstrapException) ex).getCode() == ExceptionCode.Generic.IQ_EXCEPTION) {
            return ValidationExceptions.REQUIRED_WEB_HOST;
        }

        // The mapper gets the first say over client errors; a null answer means no mapping, and
        // the search moves on to the cause chain.
        ClientException clientException = ClientErrorUtils.getClientException(ex);
        CLIExceptionCode errCode = mapper.map(ClientErrorUtils.getClientErrorCode(ex));
        if(errCode != null) {
            return errCode;
        }

        // The list holds ex itself followed by its causes, so the first CLIException anywhere in
        // the chain supplies the code.
        List<Throwable> causes = ExceptionUtils.getThrowableList(ex);
        errCode = causes.stream()
                .filter(CLIException.class::isInstance)
                .map(CLIException.class::cast)
                .map(CLIException::getCode)
                .findFirst()
                .orElse(CLIExceptionCode.GENERAL_EXCEPTION);
        // This branch runs when no CLIException was found or the one found carries the general
        // code. A permission-denied IOException is tried next; failing that, the general code is
        // returned, wrapped with the client exception's message when there is one.
        if(errCode == CLIExceptionCode.GENERAL_EXCEPTION) {
            errCode = causes.stream()
                .filter(PERMISSION_DENIED_CAUSE)
                .findFirst()
                .<CLIExceptionCode>map(input -> SystemExceptions.PERMISSION_DENIED)
                .orElse(withCause(CLIExceptionCode.GENERAL_EXCEPTION, clientException));
        }
        return errCode;
    }

    public static CLIExceptionCode getProcessException(Throwable e, ClientErrorMapper mapper) {
        CLIExceptionCode errCode = getErrorCode(e, mapper);
        // A code wrapped by withCause is a new object, not the GENERAL_EXCEPTION instance, so it
        // is returned as is rather than turned into FAILED_CORE.
        return errCode == CLIExceptionCode.GENERAL_EXCEPTION ?
                SystemExceptions.FAILED_CORE : errCode;
    }

    public static String getProcessMessage(Throwable e) {
        if(e instanceof ClientException) {
            return ClientErrorUtils.toString(e);
        }
        return "general";
    }

    public static CLIException propagate(Throwable e, CLIException defaultException) {
        if(e instanceof CLIException) {
            return (CLIException) e;
        } else {
            return defaultException;
        }
    }

    public static String report(Throwable error, ClientErrorMapper mapper) {
        if(error instanceof CLIException) {
            return String.join(System.lineSeparator(),
                    CliErrorUtils.report((CLIException)error),
                    ExceptionUtils.getStackTrace(error));
        }
        CLIExceptionCode errCode = getErrorCode(error, mapper);
        // The web-host case is reported without a stack trace; every other non-CLI error has one
        // appended.
        if(errCode == ValidationExceptions.REQUIRED_WEB_HOST) {
            return report(errCode, error.getLocalizedMessage());
        } else {
            //default process
            return String.join(System.lineSeparator(),
                    report(errCode, error.getLocalizedMessage()),
                    ExceptionUtils.getStackTrace(error)
            );
        }
    }

    public static String report(CLIException cliException) {
        return report(cliException.getCode(), cliException.getLocalizedMessage());
    }

    public static String report(CLIExceptionCode code, String message) {
        // For a code with ref R and message M, a blank detail gives R::M::Error and a detail D
        // gives R::M::D.
        if(StringUtils.isBlank(message)) {
            return String.format("%s::%s::Error",
                    code.getRef(), code.getMessage());
        } else {
            return String.format("%s::%s::%s",
                    code.getRef(), code.getMessage(), message);
        }
    }

    public static int toCode(String ref) {
        if(ref == null) {
            return 0;
        }
        // With three or more dot-separated parts, the second part is joined with the third padded
        // to two digits, so A.4.7 gives 407 and A.4.12 gives 412. A ref with fewer parts must be a
        // plain integer string, or parseInt throws NumberFormatException.
        String[] parts = ref.split("\\.");
        if(parts.length > 2) {
            int number = Integer.parseInt(parts[2]);
            return Integer.parseInt(
                    String.format("%s%02d", parts[1], number)
            );
        } else {
            return Integer.parseInt(ref);
        }
    }

    public static String getPermissionCause(Throwable cause) {
        // Returns the message of the first permission-denied IOException in the chain, or a fixed
        // fallback text when there is none.
        return ExceptionUtils.getThrowableList(cause).stream()
                .filter(PERMISSION_DENIED_CAUSE)
                .map(Throwable::getLocalizedMessage)
                .findFirst()
                .orElse("Permission denied error");
    }

    /**
     * Keeps the given code's number and ref and appends the cause's message, so the message Failed
     * with a cause saying timeout reads Failed [cause: timeout]. A null cause returns the code
     * itself.
     */
    static CLIExceptionCode withCause(CLIExceptionCode code, Throwable cause) {
        if(cause == null) {
            return code;
        }
        return new CLIExceptionCode() {
            @Override
            public int getCode() {
                return code.getCode();
            }
            @Override
            public String getMessage() {
                return String.format("%s [cause: %s]", code.getMessage(), cause.getMessage());
            }
            @Override
            public String getRef() {
                return code.getRef();
            }
        };
    }
}
