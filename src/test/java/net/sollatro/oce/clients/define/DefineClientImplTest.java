package net.sollatro.oce.clients.define;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.sollatro.oce.clients.Endpoints;
import net.sollatro.oce.clients.define.data.ExportType;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class DefineClientImplTest {

    @Test
    void exportFallsBackToTheLegacyEndpointWhenTheNewOneIsMissing() throws Exception {
        try (Endpoints server = new Endpoints(Map.of("/defines/7/exportXml", "<ODM/>"))) {
            DefineClient client = new DefineClientImpl(HttpClients.createDefault(), server.url());

            try (InputStream define = client.export(7, "u1", ExportType.XML, false).toBlocking().single()) {
                assertEquals("<ODM/>", new String(define.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(List.of("/api/defines/7/export", "/defines/7/exportXml"),
                    server.requests().stream().map(uri -> uri.replaceAll("\\?.*", "")).toList());
        }
    }
}
