/*
 * Turns the JSON text of an engine expiration date into a LocalDateTime. It tries three formats in
 * a fixed order, returns the first result that parses, and throws a BootstrapException when none
 * does.
 */
package net.belvelor.core.model.support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.model.ExceptionCode;

public class EngineExpirationDateDeserializer extends JsonDeserializer<LocalDateTime> {

    /**
     * A bare date fails the date-time parser, and digits-only text fails both ISO parsers, so each
     * form still reaches the parser that can read it.
     */
    private static final List<Function<String, LocalDateTime>> PARSERS = Arrays.asList(
            EngineExpirationDateDeserializer::parseFromIsoDate,
            EngineExpirationDateDeserializer::parseFromIsoDateTime,
            EngineExpirationDateDeserializer::parseFromEpochSeconds);

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getText();

        for (Function<String, LocalDateTime> fn : PARSERS) {
            try {
                // DateTimeParseException is a DateTimeException, and Long.parseLong throws
                // NumberFormatException, so these two types cover each parser's rejections. Any
                // other exception propagates.
                return fn.apply(text);
            } catch (DateTimeException | NumberFormatException exc) {
                // not this format, try the next parser
            }
        }

        throw new BootstrapException("Failed to convert engine expirationDate", ExceptionCode.Generic.BOOTSTRAP_EXCEPTION);
    }

    private static LocalDateTime parseFromIsoDate(String text) {
        // ISO_DATE also accepts a trailing offset, which is dropped here; the time is set to
        // midnight.
        return LocalDate.parse(text, DateTimeFormatter.ISO_DATE).atStartOfDay();
    }

    private static LocalDateTime parseFromIsoDateTime(String text) {
        return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private static LocalDateTime parseFromEpochSeconds(String text) {
        long epochSeconds = Long.parseLong(text);
        // The number is read as seconds in UTC. For example, "86400" gives midnight one day after
        // the epoch.
        return Instant.ofEpochSecond(epochSeconds).atOffset(ZoneOffset.UTC).toLocalDateTime();
    }
}
