/*
 * Turns objects into JSON text through one shared, preconfigured Jackson ObjectMapper. Jackson's
 * checked JsonProcessingException is rethrown as UncheckedIOException, so callers need no throws
 * clause.
 */
package net.sollatro.oce.clients.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public class Json {

  private static final ObjectMapper MAPPER = new ObjectMapper()
          .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
          .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private Json() {}

  public static <T> String serialize(T t) {
    try {
      return MAPPER.writeValueAsString(t);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
