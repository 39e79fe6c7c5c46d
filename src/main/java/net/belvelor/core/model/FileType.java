/*
 * Lists the input formats, each with a file extension and the name of a validator type.
 */
package net.belvelor.core.model;

public enum FileType {
    /**
     * Three constants share "xml", so an extension alone cannot pick a constant. DELIMITED uses
     * "any" instead of a real extension.
     */
    DATASET_XML("xml", "DatasetXml"),
    EXCEL("xlsx", "Database"),
    CSV("csv", "Delimited"),
    DEFINE("xml", "Xml"),
    XML("xml", "Xml"),
    DELIMITED("any", "Delimited"),
    XPORT("xpt", "SasTransport"),
    JSON("json", "Json"),
    CONSOLE("console", "console");
    private final String extension;
    private final String validatorType;

    FileType(String extension, String validatorType) {
        this.extension = extension;
        this.validatorType = validatorType;
    }

    public String getExtension() {
        return extension;
    }

    public String getValidatorType() {
        return validatorType;
    }
}
