/*
 * Base for responses that point to an output location and may carry an error text set after
 * construction.
 */
package net.sollatro.oce.model.response;

public abstract class AbstractOutputResponse implements Response {
    /**
     * The output directory or file, may be null
     */
    private final String outputPath;

    /**
     * Not final: it is filled in through setException after the response exists.
     */
    private String exception;

    protected AbstractOutputResponse(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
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
