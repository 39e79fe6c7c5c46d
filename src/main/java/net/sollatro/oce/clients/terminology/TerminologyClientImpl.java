/*
 * Fetches terminology data over HTTP by building request commands whose observables carry the
 * parsed JSON. Lookups by name and version go through FindTerminologyByNameAndVersionCom, which
 * yields an IdResponse. Listing goes through GetTerminologies, whose collection response is
 * flattened into single TerminologyResponse items, and entries with a null or blank label are
 * dropped. Both commands are inner classes that read the enclosing client's httpClient and
 * endpoint, so a command can only be created from a client instance. Request parameters are
 * checked only when a command builds its request, not when they are set.
 */
package net.sollatro.oce.clients.terminology;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.terminology.data.TerminologyResponse;
import net.sollatro.oce.clients.terminology.exception.TerminologyErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;
import rx.functions.Func1;

public class TerminologyClientImpl extends AbstractClient implements TerminologyClient {

    public TerminologyClientImpl(HttpClient httpClient, String serviceEndpoint) {
        super(httpClient, serviceEndpoint);
    }

    @Override
    public Observable<IdResponse> getIdByNameAndVersion(String name, String version) {
        return new FindTerminologyByNameAndVersionCom().withName(name).withVersion(version).toObservable();
    }

    @Override
    public Observable<TerminologyResponse> getTerminologies() {
        // Passing null means no search term, because GetTerminologies adds the q parameter only
        // for a non-blank name. The result is every terminology the service returns, still
        // filtered by label.
        return getTerminologiesByName(null);
    }

    @Override
    public Observable<TerminologyResponse> getTerminologiesByName(String name) {
        return new GetTerminologies().setName(name).toObservable().flatMap(new Func1<TerminologiesResponse, Observable<TerminologyResponse>>() {
            @Override
            public Observable<TerminologyResponse> call(TerminologiesResponse response) {
                // A null response, a null data list and an empty list all lead to the
                // ClientException below. Throwing inside the flatMap function makes RxJava deliver
                // it as onError rather than as an empty stream.
                if (response != null && response.getData() != null && !response.getData().isEmpty()) {
                    return Observable.from(response.getData()).filter(new Func1<TerminologyResponse, Boolean>() {
                        @Override
                        public Boolean call(TerminologyResponse terminologyResponse) {
                            // Drops null items and items whose label is null, empty or only
                            // whitespace; for example, labels "A", " " and null leave just "A".
                            return terminologyResponse != null &&
                                StringUtils.isNotBlank(terminologyResponse.getLabel());
                        }
                    });
                }
                throw new ClientException(TerminologyErrorCode.NODATA_TERMINOLOGIES);
            }
        });
    }

    class FindTerminologyByNameAndVersionCom extends BaseHttpEntCommand<IdResponse, FindTerminologyByNameAndVersionCom> {
        private String name;
        private String version;

        FindTerminologyByNameAndVersionCom withName(String name) {
            this.name = name;
            return getThis();
        }

        FindTerminologyByNameAndVersionCom withVersion(String version) {
            this.version = version;
            return getThis();
        }

        public FindTerminologyByNameAndVersionCom() {
            super("PI_TermFindByNameVer",
                    TerminologyClientImpl.this.httpClient,
                    new DefaultJsonHandler(IdResponse.class));
        }

        @Override
        protected FindTerminologyByNameAndVersionCom getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // The name is checked before the version, so when both are absent the error carries
            // MISSING_TERMINOLOGY_NAME; the version message includes the name for context.
            ClientPreconditions.checkProvided(name, TerminologyErrorCode.MISSING_TERMINOLOGY_NAME);
            ClientPreconditions.checkProvided(version, String.format("Terminology version for terminology=%s must be provided", name), TerminologyErrorCode.MISSING_TERMINOLOGY_VERSION);
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(TerminologyClientImpl.this.endpoint)
                    .addPath("manage/get/terminology")
                    .queryParam("name", name)
                    .queryParam("version", version);
            return new HttpGet(builder.build());
        }
    }

    static class TerminologiesResponse extends BaseCollectionResponse<TerminologyResponse> {
    }

    class GetTerminologies extends BaseHttpEntCommand<TerminologiesResponse, GetTerminologies> {

        private String name;

        public GetTerminologies setName(String name) {
            this.name = name;
            return this;
        }

        GetTerminologies() {
            super("PI_GetTerminologies",
                    TerminologyClientImpl.this.httpClient,
                    new DefaultJsonHandler(TerminologiesResponse.class));
        }

        @Override
        protected GetTerminologies getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // A blank name such as "  " is treated like null and produces a request with no query
            // parameters.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(TerminologyClientImpl.this.endpoint).addPath("terminologies");
            if (StringUtils.isNotBlank(name)) {
                builder.queryParam("q", name);
            }

            return new HttpGet(builder.build());
        }
    }

}
