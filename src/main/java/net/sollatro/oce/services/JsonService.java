/*
 * Writes any value as one line of UTF-8 JSON to a data source and turns each write failure into a
 * CLIException.
 */
package net.sollatro.oce.services;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.sollatro.oce.clients.util.Json;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.datasource.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonService.class);

    /**
     * Writes the value as JSON to the data source; standard output is shielded from close by StdSource.
     */
    public void write(Object value, DataSource out) {
        LOGGER.info("Writing json to {}", out.getAbsolutePath());
        try {
            // Serializing before the stream is opened means a value that cannot be serialized
            // never creates or truncates the target file.
            byte[] json = (Json.serialize(value) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream stream = out.getOutputStream()) {
                stream.write(json);
                stream.flush();
            }
        } catch (IOException | RuntimeException e) {
            throw new CLIException(SystemExceptions.FAILED_JSON,
                    String.format("Failed writing json to %s", out.getAbsolutePath()), e);
        }
    }

    public void writeObject(Object value, DataSource out) {
        // Plain alias of write.
        write(value, out);
    }
}
