package net.sollatro.oce.clients.standards;

import java.util.Set;

import net.sollatro.oce.clients.standards.data.StandardInfoResponse;

import rx.Observable;

/**
 * This client provides access to the Standard Service
 */
public interface StandardClient {

    /**
     * Returns a list of all the standards available
     */
    Observable<StandardInfoResponse> getStandards();

    /**
     * Returns the standards matching one of the given names and the given version
     *
     * @param standardAliases standard names i.e. SDTM-IG
     * @param version         standard version i.e. 3.2.1
     * @return matching standards; errors if none is found
     */
    Observable<StandardInfoResponse> getStandardByNameAndVersion(Set<String> standardAliases, String version);
}
