package net.sollatro.oce.clients.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.sollatro.oce.clients.Endpoints;
import net.sollatro.oce.clients.validator.data.Options;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

import rx.Observable;

class ValidatorClientImplTest {

    @Test
    void eachReportRequestKeepsItsOwnFilter() throws Exception {
        try (Endpoints server = new Endpoints(Map.of("/data-packages/3/reports/excel", "report"))) {
            ValidatorClient client = new ValidatorClientImpl(HttpClients.createDefault(), server.url());

            Observable<InputStream> fda = client.getResults(3, 501, Options.builder().build());
            Observable<InputStream> pmda = client.getResults(3, 502, Options.builder().build());
            fda.toBlocking().single().close();
            pmda.toBlocking().single().close();

            assertEquals(List.of("/data-packages/3/reports/excel?filterId=501",
                    "/data-packages/3/reports/excel?filterId=502"), server.requests());
        }
    }
}
