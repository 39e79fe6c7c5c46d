package net.sollatro.oce.clients.define;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sollatro.oce.clients.define.data.ExportType;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class DefineClientImplTest {

    @Test
    void exportFallsBackToTheLegacyEndpointWhenTheNewOneIsMissing() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] body = "<ODM/>".getBytes(StandardCharsets.UTF_8);
            boolean legacy = exchange.getRequestURI().getPath().equals("/defines/7/exportXml");
            exchange.sendResponseHeaders(legacy ? 200 : 404, legacy ? body.length : -1);
            if (legacy) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            DefineClient client = new DefineClientImpl(HttpClients.createDefault(),
                    "http://localhost:" + server.getAddress().getPort());

            try (InputStream define = client.export(7, "u1", ExportType.XML, false).toBlocking().single()) {
                assertEquals("<ODM/>", new String(define.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(List.of("/api/defines/7/export", "/defines/7/exportXml"), paths);
        } finally {
            server.stop(0);
        }
    }
}
