/*
 * Reads engine descriptors from the engines path and emits them one at a time. All three public
 * methods run a new GetEnginesCommand and pass its response to EngineMap: getEngines with no name,
 * getEngineByName with the given name, and getLatestEngine after adding latest=true to the query.
 * EngineMap hands the list to checkEmpty with ENGINE_NOT_FOUND, then either emits every descriptor
 * or keeps only those whose match against the name is UNIQUE.
 */
package net.sollatro.oce.clients.engines;

import java.util.List;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.belvelor.core.model.EngineDescriptor;
import net.belvelor.core.utils.BootstrapNameUtils;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.core.ClientUtils;
import net.sollatro.oce.clients.core.data.BaseCollectionResponse;
import net.sollatro.oce.clients.engines.exception.EngineErrorCode;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;
import rx.functions.Func1;

/**
 * An implementation of an engine client
 * in a http protocol representation.
 * <p/>
 */
public class EnginesClientImpl extends AbstractClient implements EnginesClient {

    public EnginesClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<EngineDescriptor> getEngines() {
        return new GetEnginesCommand()
                .toObservable()
                .flatMap(new EngineMap(null));
    }

    @Override
    public Observable<EngineDescriptor> getEngineByName(String name) {
        return new GetEnginesCommand()
                .toObservable()
                .flatMap(new EngineMap(name));
    }

    static class EnginesResponse extends BaseCollectionResponse<EngineDescriptor> {
    }

    @Override
    public Observable<EngineDescriptor> getLatestEngine() {
        return new GetEnginesCommand()
                .withLatest(true)
                .toObservable()
                .flatMap(new EngineMap(null));
    }

    class GetEnginesCommand extends BaseHttpEntCommand<EnginesResponse, GetEnginesCommand> {

        /**
         * Boxed so that null leaves the parameter out; only getLatestEngine sets it.
         */
        private Boolean latest;

        GetEnginesCommand withLatest(Boolean latest) {
            this.latest = latest;
            return this.getThis();
        }

        GetEnginesCommand() {
            super("PI_GetEngines", httpClient, new DefaultJsonHandler(EnginesResponse.class));
        }

        @Override
        protected GetEnginesCommand getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper.fromUri(endpoint).addPath("engines");
            // For example, withLatest(true) yields engines?latest=true, while null gives just the
            // endpoint plus engines.
            if (latest != null) {
                builder.queryParam("latest", latest);
            }

            return new HttpGet(builder.build());
        }
    }

    class EngineMap implements Func1<EnginesResponse, Observable<EngineDescriptor>> {

        /**
         * A null or blank name means no filtering by name.
         */
        private final String name;

        EngineMap(String name) {
            this.name = name;
        }

        @Override
        public Observable<EngineDescriptor> call(EnginesResponse response) {
            final List<EngineDescriptor> engines = ClientUtils.getData(response);
            // For getEngines and getLatestEngine the name is null, so the formatted message reads
            // name='null'.
            ClientPreconditions.checkEmpty(
                    engines,
                    String.format("Cannot find engine for name='%s'", name),
                    EngineErrorCode.ENGINE_NOT_FOUND);

            if (StringUtils.isBlank(name)) {
                return Observable.from(engines);
            } else {
                return Observable.from(engines)
                        .filter(new Func1<EngineDescriptor, Boolean>() {
                            @Override
                            public Boolean call(EngineDescriptor response) {
                                // Descriptors with any match other than UNIQUE are dropped, so a
                                // name that matches nothing gives an empty stream rather than an
                                // error.
                                return BootstrapNameUtils.matchEngineDescriptorForName(response, name)
                                        == BootstrapNameUtils.EngineMatch.UNIQUE;
                            }
                        });
            }

        }
    }

}
