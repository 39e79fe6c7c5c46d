package net.sollatro.oce.clients.dictionary;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.dictionary.data.DictionaryResponse;

import rx.Observable;

/**
 * A specified interface with a specification of dictionary
 * client in terms of all available supported operations. 
 * <br/> For example {@link #getDictionaries()} which 
 * queries server for all available dictionaries this
 * client can use. A return value represented as a 
 * WS Observable(rxJava binary).
 * <p/>
 */
public interface DictionaryClient {

    /**
     * Finds and return dictionary entity
     * by giving name and version.
     * <p/>
     * @param name
     * @param version
     * @return Dictionary id if any, otherwise a ClientException.
     */
    Observable<IdResponse> getDictionaryIdByNameAndVersion(String name, String version);

    /**
     * Return all given dictionaries that
     * dictionary client can use.
     * <p/>
     * @return A collection of descriptors.
     */
    Observable<DictionaryResponse> getDictionaries();

}
