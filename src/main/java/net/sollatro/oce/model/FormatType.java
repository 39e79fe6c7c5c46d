/*
 * Output formats a command can take, each with one or more accepted spellings; the first spelling
 * is the canonical value and the file extension, and a joptsimple converter turns option text into
 * a constant.
 */
package net.sollatro.oce.model;

import java.util.Arrays;

import joptsimple.ValueConverter;

import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.utils.Valuables;

public enum FormatType implements Valuable {
    XML("xml"),
    /**
     * Both "xlsx" and "xls" select EXCEL, but getValue and default file names always use "xlsx".
     */
    EXCEL("xlsx", "xls"),
    EXCEL_BY_DATA_SET("xlsx-by-dataset"),
    PDF("pdf"),
    JSON("json"),
    XPORT("xpt"),
    DEFINE_SPEC("define-spec"),
    DEFINE_XML("define-xml"),
    BROWSER("browser"),
    URL("url"),
    UNKNOWN_FORMAT("unknown");

    private final String[] values;

    FormatType(String... values) {
        this.values = values;
    }

    @Override
    public String getValue() {
        return values[0];
    }

    @Override
    public boolean isValue(String value) {
        return name().equalsIgnoreCase(value) || Arrays.stream(values).anyMatch(v -> v.equalsIgnoreCase(value));
    }

    public String toDefaultFileName(String baseName) {
        // E.g. "report" with PDF gives "report.pdf", and with DEFINE_XML gives
        // "report.define-xml".
        return baseName + "." + getValue();
    }

    public static FormatType fromValue(String value) {
        return Valuables.fromValue(values(), value, DataExceptions.UNKNOWN_FORMAT);
    }

    public static ValueConverter<FormatType> converter() {
        return new ValueConverter<FormatType>() {
            @Override
            public FormatType convert(String value) {
                return fromValue(value);
            }

            @Override
            public Class<? extends FormatType> valueType() {
                return FormatType.class;
            }

            @Override
            public String valuePattern() {
                // Null, so joptsimple is offered no value pattern.
                return null;
            }
        };
    }
}
