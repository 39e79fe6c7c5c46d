/*
 * Jackson deserializer that turns an integer JSON token into a Date. Any other token type yields
 * null.
 */
package net.sollatro.oce.clients.core.data.support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.core.exception.DefaultClientExceptionCode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JsonModifiedDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException,
            JsonProcessingException {
        try {
            // Only integer epoch milliseconds are accepted; the value is read as UTC.

            if (!jsonParser.getCurrentToken().equals(JsonToken.VALUE_NUMBER_INT)) {
                return null;
            }

            // The token text is parsed with Long.valueOf, so a value too large for a long throws
            // and ends in the catch below.
            DateTime dt = new DateTime(Long.valueOf(jsonParser.getText()), DateTimeZone.UTC);
            return dt.toDate();
        } catch (Exception ex) {
            // Every failure becomes the same MODIFY_DATA_FORMAT_ERROR code. The caught exception
            // is not attached as the cause.
            throw new ClientException(DefaultClientExceptionCode.MODIFY_DATA_FORMAT_ERROR);
        }
    }
}
