/*
 * Maps each export kind to a legacy format name, a file format and an extra option; the
 * two-argument constructor sets the option to an empty string.
 */
package net.sollatro.oce.clients.define.data;

/**
 * A enumeration specify define export details
 * for alternative file formats.
 * <p/>
 */
public enum ExportType {

    PDF("exportPdf", "pdf"),
    XML("exportXml", "xml"),
    XLSX("exportExcel", "xlsx"),
    /**
     * The only entry with a null legacy format, so legacyFormat() can return null; it differs from
     * XLSX only by its option.
     */
    XLSX_BY_DATASET(null, "xlsx", "byDataset");

    private final String legacyFormat;
    private final String format;
    private final String option;

    private ExportType(String legacyFormat, String format) {
        this(legacyFormat, format, "");
    }

    private ExportType(String legacyFormat, String format, String option) {
        this.legacyFormat = legacyFormat;
        this.format = format;
        this.option = option;
    }

    public String legacyFormat() {
        return legacyFormat;
    }

    public String format() {
        return format;
    }

    public String option() {
        return option;
    }

}
