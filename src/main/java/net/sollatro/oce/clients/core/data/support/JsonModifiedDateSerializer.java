/*
 * Jackson serializer that writes a Date as an ISO-8601 string.
 */
package net.sollatro.oce.clients.core.data.support;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JsonModifiedDateSerializer extends JsonSerializer<Date> {

    /**
     * Prints date and time to whole seconds plus a zone offset, dropping milliseconds. When given
     * a raw instant it uses the JVM default time zone.
     */
    private static final DateTimeFormatter dateFormat = ISODateTimeFormat.dateTimeNoMillis();

    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException,
            JsonProcessingException {
        jsonGenerator.writeString(dateFormat.print(date.getTime()));
    }
}
