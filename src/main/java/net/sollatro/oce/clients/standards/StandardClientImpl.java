/*
 * Fetches the standards list with a single GET on the endpoint's "standards" path and flattens the
 * returned collection into a stream of StandardInfoResponse items. getStandardByNameAndVersion is
 * built on getStandards and filters that stream on the client side. GetStandards is an inner
 * command that reads the enclosing client's httpClient and endpoint. Its JSON handler parses
 * success bodies into StandardsResponse and error bodies into ErrorData, while ErrorHandler turns
 * HTTP failures into client error codes.
 */
package net.sollatro.oce.clients.standards;

import java.util.List;
import java.util.Set;

import net.belvelor.core.exceptions.HttpErrorWithResponse;
import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandlerWithError;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.ErrorData;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.DefaultErrorHandler;
import net.sollatro.oce.clients.standards.data.StandardInfoResponse;
import net.sollatro.oce.clients.standards.exception.StandardErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;
import rx.functions.Func1;

/**
 * Implementation of the {@link StandardClient} logic.
 */
public class StandardClientImpl extends AbstractClient implements StandardClient {

    /**
     * AbstractClient stores httpClient and endpoint, and the inner command reads both through
     * StandardClientImpl.this.
     */
    public StandardClientImpl(final HttpClient httpClient, final String endpoint) {
        super(httpClient, endpoint);
    }

    /**
     * @see StandardClient#getStandards()
     */
    @Override
    public Observable<StandardInfoResponse> getStandards() {
        // Each call builds a new GetStandards command. flatMap turns its single collection
        // response into one emission per standard.
        return new GetStandards().toObservable()
                .flatMap(new Func1<StandardsResponse, Observable<StandardInfoResponse>>() {
                    @Override
                    public Observable<StandardInfoResponse> call(StandardsResponse standardsResponse) {
                        List<StandardInfoResponse> standards = ClientUtils.getData(standardsResponse);
                        // The list is checked with STANDARD_DATA_NOT_FOUND before streaming; an
                        // exception thrown inside the flatMap function reaches subscribers as
                        // onError.
                        ClientPreconditions.checkEmpty(standards, StandardErrorCode.STANDARD_DATA_NOT_FOUND);
                        return Observable.from(standards);
                    }
                });
    }

    /**
     * @see StandardClient#getStandardByNameAndVersion(Set, String)
     */
    @Override
    public Observable<StandardInfoResponse> getStandardByNameAndVersion(final Set<String> standardAliases, final String version) {
        // A version of exactly "unknown" (case-sensitive) switches to custom-standard matching,
        // where the alias must contain the label and version joined by one space. For example,
        // label "MyStd" and version "1.0" match only the alias "MyStd 1.0".
        final boolean isCustomStandard = "unknown".equals(version);
        return getStandards().filter(response -> {
            if (isCustomStandard) {
                return standardAliases.contains(response.getLabel() + " " + response.getVersion());
            }

            // The label must be in the set exactly, since Set.contains is case-sensitive, but the
            // version is compared ignoring case. A null version becomes "", and a standard with a
            // null version never matches because equalsIgnoreCase(null) is false. For example,
            // aliases {"SDTM-IG"} with "3.2.1" match label "SDTM-IG" with version "3.2.1".
            return standardAliases.contains(response.getLabel()) && StringUtils.defaultString(version).equalsIgnoreCase(response.getVersion());
        }).switchIfEmpty(
                Observable.error(new ClientException(StandardErrorCode.STANDARD_DATA_NOT_FOUND, String.format("Cant find standard for name='%s' and version='%s'", standardAliases, version)))
        );
    }

    // static nested entity response classes

    static class StandardsResponse extends BaseCollectionResponse<StandardInfoResponse> {
    }

    // implementation of command(s)

    class GetStandards extends BaseHttpEntCommand<StandardsResponse, GetStandards> {
        /**
         * Success bodies are parsed as StandardsResponse and error bodies as ErrorData, with the
         * ErrorHandler below choosing the error code.
         */
        public GetStandards() {
            super("PI_GetStandards", StandardClientImpl.this.httpClient, new DefaultJsonHandlerWithError<>(StandardsResponse.class, ErrorData.class), new ErrorHandler());
        }

        @Override
        protected GetStandards getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Plain GET on the endpoint plus "/standards" with no query parameters.
            return new HttpGet(BaseHttpCommand.UriBuilderWrapper.fromUri(StandardClientImpl.this.endpoint)
                    .addPath("standards")
                    .build()
            );
        }
    }

    class ErrorHandler extends DefaultErrorHandler {
        @Override
        protected ClientErrorCode getClientErrorCode(HttpErrorWithResponse ex) {
            // Only 404 is mapped to STANDARD_DATA_NOT_FOUND; every other status keeps
            // DefaultErrorHandler's mapping.
            if (ex.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return StandardErrorCode.STANDARD_DATA_NOT_FOUND;
            }
            return super.getClientErrorCode(ex);
        }
    }
}
