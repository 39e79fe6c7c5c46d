/*
 * Data source naming an enterprise resource category rather than a file: its path is the enum
 * constant's name and its schema is always ENTERPRISE. It is valid only when a type was given, and
 * it never requests cleanup.
 */
package net.sollatro.oce.model.datasource;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class EnterpriseSource extends AbstractDataSource {

    private final EnterpriseSourceType sourceType;

    public EnterpriseSource(EnterpriseSourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public boolean isValid() {
        return this.sourceType != null;
    }

    @Override
    public String getAbsolutePath() {
        return this.sourceType.getValue();
    }

    @Override
    public Schema getSchema() {
        return Schema.ENTERPRISE;
    }

    @Override
    public boolean isCleanup() {
        return false;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("enterprise type", this.sourceType == null ? null : this.sourceType.getValue())
                .append("schema", this.getSchema())
                .build();
    }
}
