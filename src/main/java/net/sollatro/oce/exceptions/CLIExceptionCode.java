package net.sollatro.oce.exceptions;

/**
 * Command Line Client
 * <p>
 * Code, message and category reference of a failure; the code is the exit status of the process.
 */
public interface CLIExceptionCode {

    /**
     * Default code, exit status 1. CLIException uses it when no code, or a null code, is supplied.
     */
    CLIExceptionCode GENERAL_EXCEPTION = new CLIExceptionCode() {
        @Override
        public int getCode() {
            return 1;
        }

        @Override
        public String getMessage() {
            return "General exception";
        }

        @Override
        public String getRef() {
            return "CLI.1.1";
        }
    };

    int getCode();

    String getMessage();

    String getRef();

}
