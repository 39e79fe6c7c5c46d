/*
 * Jackson-mapped transfer settings for an upload: snake_case JSON keys are bound to camelCase
 * fields, and the files to move arrive as a list of source and destination pairs in the nested
 * Path type. Every value has only a getter, so it is set solely by deserialization, and all fields
 * are reference types that stay null when their key is absent.
 */
package net.sollatro.oce.clients.validator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Aspera transfer specification returned for an upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadDataResponse {

    /**
     * Null, not empty, when the JSON has no paths entry.
     */
    private List<Path> paths;

    @JsonProperty("remote_host")
    private String remoteHost;

    @JsonProperty("remote_user")
    private String remoteUser;

    private String token;

    /**
     * Boxed, so a missing port stays null rather than reading as 0.
     */
    @JsonProperty("ssh_port")
    private Integer sshPort;

    @JsonProperty("fasp_port")
    private Integer faspPort;

    private String cipher;

    @JsonProperty("rate_policy")
    private String ratePolicy;

    /**
     * The three rate values are in kilobits per second, as their JSON keys state.
     */
    @JsonProperty("min_rate_kbps")
    private Integer minRateKbps;

    @JsonProperty("target_rate_kbps")
    private Integer targetRateKbps;

    @JsonProperty("target_rate_cap_kbps")
    private Integer targetRateCapKbps;

    public List<Path> getPaths() {
        return paths;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public String getToken() {
        return token;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public Integer getFaspPort() {
        return faspPort;
    }

    public String getCipher() {
        return cipher;
    }

    public String getRatePolicy() {
        return ratePolicy;
    }

    public Integer getMinRateKbps() {
        return minRateKbps;
    }

    public Integer getTargetRateKbps() {
        return targetRateKbps;
    }

    public Integer getTargetRateCapKbps() {
        return targetRateCapKbps;
    }

    /**
     * One transfer entry; both ends are plain strings taken as given, and unknown keys are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Path {

        private String source;

        private String destination;

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }
    }
}
