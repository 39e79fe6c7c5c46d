/*
 * Contract for fetching a progress response for a uuid, asynchronously.
 */
package net.sollatro.oce.clients.progress;

import net.sollatro.oce.clients.progress.data.ProgressResponse;

import rx.Observable;

public interface ProgressClient {

    Observable<ProgressResponse> getProgress(String uuid);
}
