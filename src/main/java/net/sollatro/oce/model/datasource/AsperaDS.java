/*
 * File data source fixed to the ASPERA schema; both constructors pass true as the second FileDS
 * argument.
 */
package net.sollatro.oce.model.datasource;

import java.io.File;

public class AsperaDS extends FileDS {

    public AsperaDS(String fileName) {
        super(fileName, true);
    }

    public AsperaDS(File file) {
        super(file, true);
    }

    @Override
    public Schema getSchema() {
        return Schema.ASPERA;
    }

}
