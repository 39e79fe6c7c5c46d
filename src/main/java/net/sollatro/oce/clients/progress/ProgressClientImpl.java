/*
 * Fetches a progress response over HTTP GET for a uuid and returns it as an Observable.
 * getProgress builds a GetProgressCom inner command. That command reads the enclosing client's
 * httpClient and endpoint, validates the uuid and builds the request URI. DefaultJsonHandler then
 * turns the body into a ProgressResponse. A fresh command is created per call, so its uuid field
 * is never shared between requests.
 */
package net.sollatro.oce.clients.progress;

import net.belvelor.core.http.BaseHttpCommand;
import net.belvelor.core.http.DefaultJsonHandler;
import net.sollatro.oce.clients.AbstractClient;
import net.sollatro.oce.clients.core.ClientPreconditions;
import net.sollatro.oce.clients.http.BaseHttpEntCommand;
import net.sollatro.oce.clients.progress.data.ProgressResponse;
import net.sollatro.oce.clients.progress.exception.ProgressErrorCode;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import rx.Observable;

public class ProgressClientImpl extends AbstractClient implements
        ProgressClient {

    public ProgressClientImpl(HttpClient httpClient, String endpoint) {
        super(httpClient, endpoint);
    }

    @Override
    public Observable<ProgressResponse> getProgress(String uuid) {
        return new GetProgressCom()
                .withUuid(uuid)
                .toObservable();
    }

    class GetProgressCom extends BaseHttpEntCommand<ProgressResponse, GetProgressCom> {

        private String uuid;

        GetProgressCom withUuid(String uuid) {
            this.uuid = ClientPreconditions.checkProvided(uuid, ProgressErrorCode.MISSING_UUID);
            return getThis();
        }

        GetProgressCom() {
            super("PI_GetProgress", ProgressClientImpl.this.httpClient,
                    new DefaultJsonHandler(ProgressResponse.class));
        }

        @Override
        protected GetProgressCom getThis() {
            return this;
        }

        @Override
        protected HttpUriRequest createHttpRequest() {
            // Checked again here because createHttpRequest can be reached on a command whose
            // withUuid was never called, which leaves uuid null.
            ClientPreconditions.checkProvided(uuid, ProgressErrorCode.MISSING_UUID);
            // Produces endpoint/progress/new/<uuid>, so uuid abc gives .../progress/new/abc.
            BaseHttpCommand.UriBuilderWrapper builder = BaseHttpCommand.UriBuilderWrapper
                    .fromUri(ProgressClientImpl.this.endpoint)
                    .addPath("progress/new")
                    .addPath(uuid)
                    ;
            return new HttpGet(builder.build());
        }


    }
}
