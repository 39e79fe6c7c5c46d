/*
 * Holds the connection settings for the Enterprise server and keeps the create-always option as
 * raw text until it is read.
 */
package net.sollatro.oce.model.input;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class EnterpriseInfo {

    private final String apiKey;
    private final String webHost;
    private final String createAlways;

    public EnterpriseInfo(String apiKey, String webHost, String createAlways) {
        this.apiKey = apiKey;
        this.webHost = webHost;
        this.createAlways = createAlways;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getWebHost() {
        return webHost;
    }

    public Input<Boolean> isCreateAlways() {
        // A blank or missing setting gives a default of true. Otherwise BooleanUtils reads the
        // trimmed text, so "yes" is true and "no" is false, both marked provided.
        return Input.asBool(createAlways, true);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("apiKey", StringUtils.abbreviateMiddle(apiKey, "XXXXX", 10))
                .append("webHost", webHost)
                .append("createAlways", createAlways)
                .build();
    }
}
