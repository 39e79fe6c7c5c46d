/*
 * Bootstrap failure tied to a library: the Lib travels inside the exception's code, and getLib
 * recovers it from there.
 */
package net.belvelor.core.exceptions;

import net.belvelor.core.model.ExceptionCode;
import net.belvelor.core.model.Lib;
import net.belvelor.core.model.LibCatalog;

public class LibBootstrapException extends BootstrapException {

    /**
     * ExceptionCode wrapper whose message is the library's toString.
     */
    static class LibExceptionCode implements ExceptionCode {

        private final Lib lib;

        LibExceptionCode(Lib lib) {
            this.lib = lib;
        }

        public Lib getLib() {
            return lib;
        }

        public String getMessage() {
            return this.lib.toString();
        }

    }

    /**
     * Placeholder that getLib returns when the exception was built without a Lib.
     */
    private static final Lib UNKNOWN_LIB = Lib.lib("UNKNOWN", LibCatalog.ANY);

    public LibBootstrapException(String msg) {
        super(msg);
    }

    public LibBootstrapException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public LibBootstrapException(final String msg, final Lib lib) {
        super(msg, new LibExceptionCode(lib));
    }

    public LibBootstrapException(final String msg, final Lib lib, final Throwable cause) {
        super(msg, new LibExceptionCode(lib), cause);
    }

    /**
     * Only the Lib-taking constructors install a LibExceptionCode; the others keep the generic
     * code, so this falls back to UNKNOWN_LIB.
     */
    public Lib getLib() {
        if (getCode() instanceof LibExceptionCode) {
            return ((LibExceptionCode) getCode()).getLib();
        }
        return UNKNOWN_LIB;
    }
}
