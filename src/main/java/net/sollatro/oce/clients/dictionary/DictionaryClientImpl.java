/*
 * Fetches dictionaries over HTTP GET, with each operation wrapped in a command object that is
 * turned into an rx Observable. getDictionaryIdByNameAndVersion sets name and version on a lookup
 * command, which checks them only when it builds its request to manage/get/dictionary.
 * getDictionaries loads the full list from the dictionaries path, raises an error when nothing
 * comes back, and emits the entries one at a time, dropping null entries and those with unusable
 * labels. The commands are inner classes that read the httpClient and endpoint inherited from the
 * parent client.
 */
package net.sollatro.oce.clients.dictionary;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.dictionary.data.DictionaryResponse;
import net.sollatro.oce.clients.dictionary.exception.DictionaryErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;
import rx.functions.Func1;

/**
 * An implementation of a dictionary client
 * in a http protocol representation.
 * <p/>
 * It contains specific end-points and its response
 * handlers that pointing components of dictionary functionality.
 * <p/>
 */
public class DictionaryClientImpl extends AbstractClient implements DictionaryClient {

    public DictionaryClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<IdResponse> getDictionaryIdByNameAndVersion(String name, String version) {
        // A new command is made for each call, so the name and version set here never carry over
        // into other lookups.
        return new FindDictionaryByNameAndVersionCom()
                .withName(name)
                .withVersion(version)
                .toObservable();
    }

    @Override
    public Observable<DictionaryResponse> getDictionaries() {
        return new GetDictionaries()
                .toObservable()
                .flatMap(new Func1<DictionariesResponse, Observable<DictionaryResponse>>() {
                    @Override
                    public Observable<DictionaryResponse> call(DictionariesResponse response) {
                        // A null response, a null data list and an empty list all throw
                        // NODATA_DICTIONARIES inside flatMap, so subscribers get an error instead
                        // of an empty stream.
                        if (null == response || null == response.getData() || response.getData().isEmpty()) {
                            throw new ClientException(DictionaryErrorCode.NODATA_DICTIONARIES, DictionaryErrorCode.NODATA_DICTIONARIES.getMessage());
                        }
                        return Observable
                                .from(response.getData())
                                // skip dictionaries whose label is blank or "blank"
                                .filter(new Func1<DictionaryResponse, Boolean>() {
                                    @Override
                                    public Boolean call(DictionaryResponse dictionaryResponse) {
                                        // A blank label defaults to "blank" and is then compared
                                        // ignoring case, so null, empty, whitespace-only and any
                                        // casing of the word itself (e.g. "Blank") are all
                                        // dropped.
                                        return dictionaryResponse != null && !StringUtils
                                                .defaultIfBlank(dictionaryResponse.getLabel(), "blank")
                                                .equalsIgnoreCase("blank");
                                    }
                                });
                    }
                });
    }

    /**
     * Fixes the generic type so that DefaultJsonHandler can be given a concrete class literal.
     */
    static class DictionariesResponse extends BaseCollectionResponse<DictionaryResponse> {
    }

    class GetDictionaries extends BaseHttpEntCommand<DictionariesResponse, GetDictionaries> {

        GetDictionaries() {
            super(
                    "PI_GetDictionaries",
                    httpClient,
                    new DefaultJsonHandler(DictionariesResponse.class));
        }

        @Override
        protected GetDictionaries getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Resolves to the endpoint plus the dictionaries path, with no query parameters.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper
                    .fromUri(endpoint)
                    .addPath("dictionaries");
            return new HttpGet(builder.build());
        }

    }

    class FindDictionaryByNameAndVersionCom extends BaseHttpEntCommand<IdResponse, FindDictionaryByNameAndVersionCom> {

        private String name;
        private String version;

        FindDictionaryByNameAndVersionCom withName(String name) {
            this.name = name;
            return getThis();
        }

        FindDictionaryByNameAndVersionCom withVersion(String version) {
            this.version = version;
            return getThis();
        }

        public FindDictionaryByNameAndVersionCom() {
            super(
                    "PI_DicFindByNameVer",
                    httpClient,
                    new DefaultJsonHandler(IdResponse.class));
        }

        @Override
        protected FindDictionaryByNameAndVersionCom getThis() {
            return this;
        }

        /**
         * A FORBIDDEN_ERROR returns false and is not passed to the inherited handle; every other
         * exception goes to super.handle.
         */
        @Override
        protected boolean handle(Exception ex) {
            // forbidden errors are not passed on to the default handling
            if (ClientErrorUtils.getClientErrorCode(ex) == HttpErrorCode.FORBIDDEN_ERROR){
                return false;
            }
            return super.handle(ex);
        }

        @Override
        protected HttpUriRequest createHttpRequest() {

            // Name and version are checked here, when the request is built, not in the setters;
            // the version message names the dictionary, e.g. "Dictionary version for
            // dictionary=demo must be provided".
            ClientPreconditions.checkProvided(name, DictionaryErrorCode.MISSING_DICTIONARY_NAME);
            ClientPreconditions.checkProvided(
                    version,
                    String.format("Dictionary version for dictionary=%s must be provided", name),
                    DictionaryErrorCode.MISSING_DICTIONARY_VERSION);

            // With name=X and version=1.0 this yields manage/get/dictionary?name=X&version=1.0
            // under the endpoint.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper
                    .fromUri(endpoint)
                    .addPath("manage/get/dictionary")
                    .queryParam("name", name)
                    .queryParam("version", version);

            return new HttpGet(builder.build());

        }

    }

}
