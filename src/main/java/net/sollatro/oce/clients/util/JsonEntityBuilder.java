/*
 * Gathers string fields in a HashMap and sends them as one JSON object typed application/json. A
 * repeated key keeps its last value, and key order may differ from the call order.
 */
package net.sollatro.oce.clients.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class JsonEntityBuilder implements EntityBuilder {

    private final Map<String, String> json = new HashMap<>();

    @Override
    public EntityBuilder addBody(final String key, final String value) {
        json.put(key, value);
        return this;
    }

    @Override
    public HttpEntity build() {
        // Values stay strings, so addBody("n", "5") gives {"n":"5"}.
        return new StringEntity(Json.serialize(json), ContentType.APPLICATION_JSON);
    }
}
