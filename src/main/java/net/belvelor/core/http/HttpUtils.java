/*
 * Looks up a client's config by name and reads response bodies as JSON through one shared Jackson
 * mapper. Unknown JSON properties are skipped. A blank or unreadable body comes back as null
 * rather than as an error, so callers must handle a null result.
 */
package net.belvelor.core.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    private static final String DEFAULT_SECTION = "default";

    /**
     * Shared by every call and configured only here; Jackson allows concurrent use of a mapper
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private HttpUtils() {
    }

    /**
     * Configuration of the named client: its own section, then the {@code default} section, then the whole config.
     */
    public static Config getConfigForName(Config config, String name) {
        // Later fallbacks only fill keys the earlier ones lack: for name 'a', key 'x' comes from
        // a.x, else default.x, else top-level x.
        return section(config, name).withFallback(section(config, DEFAULT_SECTION)).withFallback(config);
    }

    public static <T> T fromJsonResponse(HttpEntity entity, Class<T> cls, String logContext) throws IOException {
        // The body is decoded as UTF-8 regardless of the entity's charset, then parsed by the
        // string overload.
        return fromJsonResponse(EntityUtils.toString(entity, StandardCharsets.UTF_8), cls, logContext);
    }

    /**
     * @return the parsed JSON, or null if the text is blank or not JSON of the given class.
     */
    public static <T> T fromJsonResponse(String json, Class<T> cls, String logContext) {
        LOG.debug("context='{}', response='{}'", logContext, json);
        if (StringUtils.isBlank(json)) {
            return null;
        }

        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException ex) {
            // Only the message is logged before returning null, so a malformed body looks the same
            // to the caller as a blank one.
            LOG.warn("context='{}', failed to read response as {}: {}", logContext, cls.getSimpleName(), ex.getMessage());
            return null;
        }
    }

    private static Config section(Config config, String name) {
        // A blank name, a missing path, or a name bound to a non-object value such as a string
        // gives an empty section instead of letting getConfig throw.
        if (StringUtils.isNotBlank(name) && config.hasPath(name) && config.getValue(name).valueType() == ConfigValueType.OBJECT) {
            return config.getConfig(name);
        }
        return ConfigFactory.empty();
    }
}
