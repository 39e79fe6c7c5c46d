package net.sollatro.oce.model.response;

/**
 * Always reports SUCCESS and never carries exception text.
 */
public class SuccessResponse extends AbstractOutputResponse {
    /**
     * The exit code to use
     */
    private final int exitCode;

    /**
     * Can the exitCode actually exit
     */
    private final boolean canUseCode;


    public SuccessResponse(){
        this(0,null);
    }

    /**
     * The exit code is stored but canUseCode is false, so it is not marked as able to exit. The
     * no-argument form gives code 0 and a null output path.
     */
    public SuccessResponse(int exitCode,String outputPath){
        super( outputPath);
        this.exitCode = exitCode;
        this.canUseCode = false;
    }

    public SuccessResponse(int exitCode,String outputPath, boolean canUseCode){
        super( outputPath);
        this.exitCode = exitCode;
        this.canUseCode = canUseCode;
    }

    /**
     * Get the associated exitCode
     * @return int
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Can the exit code actually exit the application
     * @return boolean
     */
    public boolean canUseCode() {
        return canUseCode;
    }

    /**
     * Provides the Response Type<br>
     * @return ResponseType
     */
    @Override
    public ResponseType getType() {
        return ResponseType.SUCCESS;
    }

    /**
     * Null, we always assume success
     * @return null
     */
    @Override
    public String getException() {
        return null;
    }
}
