package net.sollatro.oce.clients.filters;

import net.sollatro.oce.clients.filters.data.FilterResponse;

import rx.Observable;

/**
 * Issue filters client
 */
public interface IssueFiltersClient {

    /**
     * Returns all currently supported issue filters
     * @return list of issue filters
     */
    Observable<FilterResponse> getIssueFilters();

    /**
     * Returns an active filter by given standard name.
     * @param name standard name (e.g. sdtmig-3-3)
     * @param filter standard category (FDA | PMDA) or <code>null</code> value
     * @return filter object
     */
    Observable<FilterResponse> getIssueFilterIdByStandard(String name, String filter);

}
