/*
 * Response that carries the validator's output path and, optionally, the URI of the generated
 * report, and reports its type as VALIDATOR_RESPONSE. toString always shows the output path but
 * adds the report URI only when it has been set.
 */
package net.sollatro.oce.model.response;

import java.net.URI;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ValidatorResponse extends AbstractOutputResponse {

    /**
     * Stays null unless one of the URI-taking constructors is used.
     */
    private URI reportUri;

    /**
     * @param outputPath The output directory or file to store data
     */
    public ValidatorResponse(String outputPath) {
        super(outputPath);
    }

    public ValidatorResponse() {

        super("");
    }

    public ValidatorResponse(String outputPath, URI reportUri) {
        super(outputPath);
        this.reportUri = reportUri;
    }

    /**
     * Chains to the no-argument constructor, so the output path becomes an empty string and only
     * the report URI is meaningful.
     */
    public ValidatorResponse (URI reportUri) {
        this();
        this.reportUri = reportUri;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.VALIDATOR_RESPONSE;
    }

    public URI getReportUri() {
        return reportUri;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder( this )
                .append("outputPath", getOutputPath() );

        if ( reportUri != null ) {
            builder.append("reportUri", reportUri );
        }

        return builder.toString();
    }

}
