/*
 * Immutable upload settings built with a fluent Builder: each with-method sets one field, and
 * build() copies them all into a new instance. No field is checked or defaulted, so any of them
 * may be null. Manager skips null or blank values when it forms the ascp command line, and puts
 * the token into the process environment. A builder can be reused, since changing it later doesn't
 * affect options already built.
 */
package net.sollatro.aspera;

import net.sollatro.integration.upload.UploadOptions;
import net.sollatro.integration.upload.UploadOptionsBuilder;

public final class UploadOptionsImpl implements UploadOptions {
    /**
     * Local file or directory to send; Manager also walks it after the run to report completed
     * files.
     */
    private final String sourceFile;
    /**
     * Remote path; a trailing '/' makes Manager add -d.
     */
    private final String destination;
    private final String remoteHost;
    private final String remoteUser;
    /**
     * Given to ascp through the ASPERA_SCP_TOKEN environment variable, never as an argument.
     */
    private final String token;
    /**
     * 'none', in any case, turns into -T; any other value has its hyphens removed and goes to -c.
     */
    private final String encryption;
    private final String policy;
    /**
     * Passed as -m; null omits the option.
     */
    private final Integer minimumRateKbps;
    /**
     * Passed as -l; null omits the option.
     */
    private final Integer targetRateKbps;
    /**
     * Passed as -P; null omits the option.
     */
    private final Integer tcpPort;
    /**
     * Passed as -O; null omits the option.
     */
    private final Integer udpPort;
    /**
     * Passed as -L when set.
     */
    private final String logPath;

    /**
     * Copies each field at build time, so altering the builder afterwards leaves this instance
     * unchanged.
     */
    private UploadOptionsImpl(Builder builder) {
        this.sourceFile = builder.sourceFile;
        this.destination = builder.destination;
        this.remoteHost = builder.remoteHost;
        this.remoteUser = builder.remoteUser;
        this.token = builder.token;
        this.encryption = builder.encryption;
        this.policy = builder.policy;
        this.minimumRateKbps = builder.minimumRateKbps;
        this.targetRateKbps = builder.targetRateKbps;
        this.tcpPort = builder.tcpPort;
        this.udpPort = builder.udpPort;
        this.logPath = builder.logPath;
    }

    @Override
    public String getSourceFile() {
        return sourceFile;
    }

    @Override
    public String getDestination() {
        return destination;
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

    public String getEncryption() {
        return encryption;
    }

    public String getPolicy() {
        return policy;
    }

    public Integer getMinimumRateKbps() {
        return minimumRateKbps;
    }

    public Integer getTargetRateKbps() {
        return targetRateKbps;
    }

    public Integer getTcpPort() {
        return tcpPort;
    }

    public Integer getUdpPort() {
        return udpPort;
    }

    public String getLogPath() {
        return logPath;
    }

    public static final class Builder implements UploadOptionsBuilder {
        private String sourceFile;
        private String destination;
        private String remoteHost;
        private String remoteUser;
        private String token;
        private String encryption;
        private String policy;
        private Integer minimumRateKbps;
        private Integer targetRateKbps;
        private Integer tcpPort;
        private Integer udpPort;
        private String logPath;

        public Builder withSourceFile(String sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        public Builder withDestination(String destination) {
            this.destination = destination;
            return this;
        }

        public Builder withRemoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
            return this;
        }

        public Builder withRemoteUser(String remoteUser) {
            this.remoteUser = remoteUser;
            return this;
        }

        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        public Builder withEncryption(String encryption) {
            this.encryption = encryption;
            return this;
        }

        public Builder withPolicy(String policy) {
            this.policy = policy;
            return this;
        }

        public Builder withMinimumRateKbps(Integer minimumRateKbps) {
            this.minimumRateKbps = minimumRateKbps;
            return this;
        }

        public Builder withTargetRateKbps(Integer targetRateKbps) {
            this.targetRateKbps = targetRateKbps;
            return this;
        }

        public Builder withTcpPort(Integer tcpPort) {
            this.tcpPort = tcpPort;
            return this;
        }

        public Builder withUdpPort(Integer udpPort) {
            this.udpPort = udpPort;
            return this;
        }

        // one ascp session per upload: the process count is not used
        public Builder withProcesses(int processes) {
            // Any value is accepted, including zero or a negative number, and nothing is stored.
            return this;
        }

        public Builder withLogPath(String logPath) {
            this.logPath = logPath;
            return this;
        }

        @Override
        public UploadOptions build() {
            // No validation happens here: a builder with nothing set gives options whose getters
            // all return null.
            return new UploadOptionsImpl(this);
        }
    }
}
