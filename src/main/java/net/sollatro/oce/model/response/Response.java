package net.sollatro.oce.model.response;

/**
 * Response Abstract that will be passed between the Runner and Processor
 */
public interface Response {
    /**
     * Provide the response type<br>
     * @return ResponseType
     */
    public ResponseType getType();

    /**
     * Provide Exception Info<br>
     * @return String (Null if not exception)
     */
    public String getException();

    /**
     * Set the exception
     * @param exception the exception info
     */
    public void setException(String exception);
}
