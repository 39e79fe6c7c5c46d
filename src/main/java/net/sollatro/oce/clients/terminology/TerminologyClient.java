package net.sollatro.oce.clients.terminology;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.terminology.data.TerminologyResponse;

import rx.Observable;

/**
 * Operations return rx Observables, so results and errors reach callers through subscription
 * rather than as return values or thrown exceptions.
 */
public interface TerminologyClient {


    /**
     * Searches terminology by name and version.
     *
     * @param name name of terminology
     * @param version release version of terminology
     * @return identifier of the found terminology
     */
    Observable<IdResponse> getIdByNameAndVersion(String name, String version);

    /**
     * @return all non-blank terminologies
     */
    Observable<TerminologyResponse> getTerminologies();

    /**
     * Filters out terminologies without label field
     * populated
     *
     * @param term filtering by term
     * @return matching terminologies
     */
    Observable<TerminologyResponse> getTerminologiesByName(String term);

}
