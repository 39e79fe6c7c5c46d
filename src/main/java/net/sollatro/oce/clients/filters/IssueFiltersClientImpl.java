/*
 * Builds GET requests to the issue-filters path of the service endpoint, optionally narrowed by a
 * name query derived from a standard name and a filter category, and turns the JSON collection
 * into a stream of individual filters. Each public call creates a fresh IssueFilterEntCommand, so
 * no request state is shared between calls. The Filter enum maps the category string and the
 * standard name to the query value. IssueFiltersJsonHandler parses the body, and FlatMap unpacks
 * the collection and checks it for emptiness with a message naming the standard.
 */
package net.sollatro.oce.clients.filters;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.filters.data.FilterResponse;
import net.sollatro.oce.clients.filters.exception.IssueFiltersErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Default implementation for {@link IssueFiltersClient}.
 *
 */
public class IssueFiltersClientImpl extends AbstractClient implements IssueFiltersClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(IssueFiltersClientImpl.class);

    private static final String IG = "-ig";

    enum Filter {
        PMDA("pmda-"),
        FDA("fda-"),
        ALL(null),
        ;

        private final String prefix;

        Filter(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Matches case-insensitively on the constant name, so "fda" or "Pmda" work; null or any
         * unknown value logs a warning and falls back to ALL, which is how a null category from
         * the interface ends up meaning ALL.
         */
        static Filter fromValue(String val) {
            for (Filter filter : values()) {
                if (filter.name().equalsIgnoreCase(val)) {
                    return filter;
                }
            }
            LOGGER.warn("Did not find filter for value '{}'. Returning ALL", val);
            return ALL;
        }

        /**
         * Returns null for a blank standard, which makes the command leave out the name query and
         * so ask for every filter. With a prefix, the prefix is added at most once and "-ig" is
         * stripped: FDA with "SEND-IG" gives "fda-send", and "fda-adam-ig" gives "fda-adam".
         */
        String toFilter(String standard) {
            if (StringUtils.isBlank(standard)) {
                return null;
            }
            String filterName = standard.toLowerCase();
            // No prefix: use the "all-" filter, appending "-ig" except for bimo
            if (prefix == null) {
                // Example: "SDTMIG-3-3" becomes "all-sdtmig-3-3-ig", "send-ig" stays
                // "all-send-ig", and "bimo" gives "all-bimo".
                if (filterName.equals("bimo")) {
                    return "all-" + filterName;
                }
                if (!filterName.endsWith(IG)) {
                    filterName += IG;
                }
                return "all-" + filterName;
            }
            StringBuilder bldName = new StringBuilder();
            if (!filterName.startsWith(prefix)) {
                bldName.append(prefix);
            }
            // replace removes every occurrence of "-ig" in the name, not only a trailing one.
            return bldName.append(filterName.replace(IG, "")).toString();
        }
    }

    /**
     * Default constructor
     *
     * @param httpClient {@link HttpClient} instance to use for communication with server.
     * @param endpoint   service endpoint URL.
     */
    public IssueFiltersClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<FilterResponse> getIssueFilters() {
        // No standard or filter is set, so the request carries no query and the not-found message
        // uses the placeholder "N/A".
        return new IssueFilterEntCommand()
            .toObservable()
            .flatMap(new FlatMap("N/A"));
    }

    @Override
    public Observable<FilterResponse> getIssueFilterIdByStandard(String standardName, String filterName) {
        return new IssueFilterEntCommand()
            .withStandardName(standardName)
            .withFilter(Filter.fromValue(filterName))
            .toObservable()
            .flatMap(new FlatMap(standardName));
    }

    static class FiltersResponse extends BaseCollectionResponse<FilterResponse> {
    }

    /**
     * Inner class so it can use the enclosing client's httpClient and endpoint; with the filter
     * defaulting to ALL and the standard name to null, an unconfigured command requests every
     * filter.
     */
    class IssueFilterEntCommand extends BaseHttpEntCommand<FiltersResponse, IssueFilterEntCommand> {
        private String standardName;
        private Filter filter = Filter.ALL;

        IssueFilterEntCommand withStandardName(String standardName) {
            this.standardName = standardName;
            return getThis();
        }

        IssueFilterEntCommand withFilter(Filter filter) {
            // fromValue never returns null, but this guard keeps filter non-null for the toFilter
            // call in createHttpRequest.
            this.filter = Optional.ofNullable(filter).orElse(Filter.ALL);
            return getThis();
        }

        public IssueFilterEntCommand() {
            super("PI-IssueFilters", httpClient, new IssueFiltersJsonHandler(FiltersResponse.class));
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint)
                .addPath("issue-filters");
            String filterName = filter.toFilter(standardName);
            if (StringUtils.isNotBlank(filterName)) {
                builder.queryParam("name", filterName);
            }
            return new HttpGet(builder.build());
        }

        @Override
        protected IssueFilterEntCommand getThis() {
            return this;
        }
    }

    class IssueFiltersJsonHandler extends DefaultJsonHandler<FiltersResponse> {

        public IssueFiltersJsonHandler(Class<FiltersResponse> resultClass) {
            super(resultClass);
        }

        @Override
        public FiltersResponse handleResponse(HttpResponse response) throws IOException {
            int statusCode = response.getStatusLine().getStatusCode();
            // A 404 is treated as the service being absent: null is returned instead of handing
            // the response to the default JSON parsing.
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                LOGGER.info("The issue filter service was not found.");
                return null;
            }
            return super.handleResponse(response);
        }
    }

    class FlatMap implements Func1<FiltersResponse, Observable<FilterResponse>> {

        private final String stdName;

        FlatMap(String stdName) {
            this.stdName = stdName;
        }

        @Override
        public Observable<FilterResponse> call(FiltersResponse response) {
            // getData extracts the list from the collection response; the list, the not-found
            // message and FILTER_NOT_FOUND go to checkEmpty before each filter is emitted as a
            // separate item.
            List<FilterResponse> filters = ClientUtils.getData(response);
            ClientPreconditions.checkEmpty(filters, String.format("Filter is not found for name='%s'", stdName), IssueFiltersErrorCode
                .FILTER_NOT_FOUND);
            return Observable.from(filters);
        }
    }
}
