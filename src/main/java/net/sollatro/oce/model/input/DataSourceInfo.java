/*
 * Immutable bundle of a data source with its format, row cutoff, define source type and encoding,
 * built only through the nested Builder because the constructor is private. The Builder starts
 * from defaults: the EMPTY source, UNKNOWN_FORMAT and UNKNOWN define type wrapped as defaults,
 * cutoff 1000, and a default Input holding null for encoding. Each setter replaces one field, and
 * build copies the current values. isValid then checks that a real source and a format were
 * supplied.
 */
package net.sollatro.oce.model.input;

import java.nio.charset.Charset;

import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.datasource.DataSource;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DataSourceInfo {

    private final DataSource dataSource;
    private final Input<FormatType> format;
    /**
     * A plain int rather than an Input, so whether the cutoff was given explicitly is not kept
     * once built.
     */
    private final int cutoff;
    private final Input<DefineSourceType> defineSourceType;
    private final Input<Charset> encoding;

    private DataSourceInfo(Builder builder) {
        this.dataSource = builder.dataSource;
        this.format = builder.format;
        this.cutoff = builder.cutoff;
        this.defineSourceType = builder.defineSourceType;
        this.encoding = builder.encoding;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Input<FormatType> getFormat() {
        return format;
    }

    public Input<DefineSourceType> getDefineSourceType() {
        return defineSourceType;
    }

    public int getCutoff() {
        return cutoff;
    }

    public Input<Charset> getEncoding() {
        return encoding;
    }

    public boolean isValid() {
        // Compares against the EMPTY sentinel by reference, so a Builder whose setDataSource was
        // never called yields an invalid info. A format left at the default UNKNOWN_FORMAT still
        // passes the non-null check.
        return format != null && dataSource != null && dataSource != DataSource.EMPTY;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("dataSource", dataSource)
                .append("format", format)
                .append("cutoff", cutoff)
                .append("defineSourceType", defineSourceType.describe())
                .append("encoding", encoding)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private DataSource dataSource = DataSource.EMPTY;
        private Input<FormatType> format = Input.asDefault(FormatType.UNKNOWN_FORMAT);
        private int cutoff = 1000;
        private Input<DefineSourceType> defineSourceType = Input.asDefault(DefineSourceType.UNKNOWN);
        private Input<Charset> encoding = Input.asDefault(null);

        public Builder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setFormat(Input<FormatType> format) {
            this.format = format;
            return this;
        }

        public Builder setFormat(FormatType format) {
            // Passes UNKNOWN_FORMAT to Input.asInput alongside the raw value, mirroring the
            // builder default.
            this.format = Input.asInput(format, FormatType.UNKNOWN_FORMAT);
            return this;
        }

        public Builder setCutoff(Input<Integer> cutoff) {
            // defaultIfNotProvided is given 1000, the same number as the field default.
            this.cutoff = cutoff.defaultIfNotProvided(1000);
            return this;
        }

        public Builder setCutoff(int cutoff){
            this.cutoff = cutoff;
            return this;
        }

        public Builder setDefineSourceType(Input<DefineSourceType> defineSourceType) {
            // Merged into the current value through withInput instead of replacing it, unlike the
            // other setters. ParseResults uses the same call to layer the configured engine
            // version over the CLI one.
            this.defineSourceType = this.defineSourceType.withInput(defineSourceType);
            return this;
        }

        public Builder setEncoding(Input<Charset> encoding) {
            // An empty Input is stored as null rather than kept. getEncoding can therefore return
            // null after this call, while the untouched default is a non-null Input holding null.
            this.encoding = encoding.isEmpty() ? null : encoding;
            return this;
        }

        public DataSourceInfo build() {
            return new DataSourceInfo(this);
        }

    }
}
