/*
 * Groups several data sources under the MULTI_SOURCE schema and derives validity, cleanup and path
 * from its members.
 */
package net.sollatro.oce.model.datasource;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class MultiSource extends AbstractDataSource {

    private final List<DataSource> sources;

    public MultiSource(List<DataSource> sources) {
        this.sources = sources;
    }

    public List<DataSource> getSources() {
        return sources;
    }

    @Override
    public boolean isValid() {
        // allMatch on an empty list is true, so a MultiSource with no members counts as valid here
        // and as cleanup below.
        return sources.stream().allMatch(DataSource::isValid);
    }

    @Override
    public String getAbsolutePath() {
        // Paths are joined with semicolons, for example "/in/a.xpt;/in/b.xpt"; with no members the
        // result is an empty string.
        return sources.stream().map(DataSource::getAbsolutePath).collect(Collectors.joining(";"));
    }

    @Override
    public Schema getSchema() {
        return Schema.MULTI_SOURCE;
    }

    @Override
    public boolean isCleanup() {
        return sources.stream().allMatch(DataSource::isCleanup);
    }

    @Override
    public int getCount() {
        // Counts members, not the files inside member folders.
        return sources.size();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("sources", sources)
                .append("schema", getSchema())
                .build();
    }
}
