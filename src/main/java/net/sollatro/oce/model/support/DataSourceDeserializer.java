/*
 * Lets Jackson read a data source from a JSON string by parsing it as a path through Schema.
 */
package net.sollatro.oce.model.support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.Schema;

public class DataSourceDeserializer extends JsonDeserializer<DataSource> {

    @Override
    public DataSource deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // Cleanup is false, so a folder read from JSON never gets a deletion hook. A JSON null
        // becomes DataSource.EMPTY.
        return Schema.toDataSource(jsonParser.getValueAsString(), false);
    }
}
