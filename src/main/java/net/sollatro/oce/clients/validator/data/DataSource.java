/*
 * Holds where the validator's input data comes from. It is either a list of local paths with a
 * cleanup flag, or a single remote reference built through toRemote, and it also carries an
 * integer define-source setting. It is a plain mutable bean whose toString reflects every field.
 */
package net.sollatro.oce.clients.validator.data;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DataSource {

    private List<String> paths;
    private String remote;
    private boolean cleanup;
    private int defineSource;

    public DataSource() {

    }

    public DataSource(List<String> paths, boolean cleanup) {
        this.paths = paths;
        this.cleanup = cleanup;
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public String getRemote() {
        return this.remote;
    }

    private void setRemote(String remote) {
        this.remote = remote;
    }

    public boolean isCleanup() {
        return this.cleanup;
    }

    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }

    public int getDefineSource() {
        return this.defineSource;
    }

    public DataSource setDefineSource(int defineSource) {
        this.defineSource = defineSource;
        return this;
    }

    /**
     * Builds a remote source: paths stays null and cleanup is forced to true. The remote value can
     * only be set here, because its setter is private.
     */
    public static DataSource toRemote(String remote) {
        DataSource ds = new DataSource();
        ds.setRemote(remote);
        ds.setCleanup(true);
        return ds;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
