package net.sollatro.oce.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import joptsimple.internal.Strings;

import net.sollatro.integration.upload.UploadListener;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.validator.ValidatorClientUtils;
import net.sollatro.oce.clients.validator.data.JobStatus;
import net.sollatro.oce.clients.validator.data.UploadDataResponse;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.utils.Integrations;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Func0;

/**
 * Tracks running Aspera uploads by key so status polls can find their listener.
 */
public class AsperaService {

    /**
     * An entry goes after 10 minutes without access, so polls more than 10 minutes apart report
     * COMPLETE for an upload still running.
     */
    private final Cache<String, UploadListener> processCache = Caffeine.newBuilder()
            .initialCapacity(10)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    /**
     * Given a validator response, attempt to transfer the file to the appropriate destination
     *
     * @param packageId The validator package id to transfer
     * @param dataPackage The data package associated with the transfer
     * @param response The UploadDataResponse from the validator client
     * @param listener The listener to receive events from the Aspera transfer
     * @return Observable<IdResponse>
     */
    public Observable<IdResponse> transfer(final Long packageId, final DataPackage dataPackage, final UploadDataResponse response, final Listener<StateEvent<?,?>> listener) {

        // Deferred so the cache lookup and upload start run on each subscription, not when
        // transfer is called. An exception thrown in call reaches the subscriber as an error.
        return Observable.defer(new Func0<Observable<IdResponse>>() {
            @Override
            public Observable<IdResponse> call() {

                String source = ValidatorClientUtils.getSource(response);
                String destination = ValidatorClientUtils.getDestination(response);


                if (Strings.isNullOrEmpty(source) || Strings.isNullOrEmpty(destination)) {
                    throw new CLIException(SystemExceptions.FAILED_CORE, "Failed to upload file. Upload did not return destination.");
                }

                // A blank upload key falls back to the destination, which is non-empty past the
                // check above.
                String key = StringUtils.defaultIfBlank(ValidatorClientUtils.getUploadKey(response), destination);

                final IdResponse id = new IdResponse();
                id.setId(packageId);//Package ID
                id.setUuid(key);//Key that's associated to listener

                //Check if key already has event listening
                UploadListener uploadListener = processCache.getIfPresent(key);
                // A key already being listened to returns the same id and starts no second upload.
                if(uploadListener != null) return Observable.just(id);

                //Start Listening for transmission events...etc.
                try {
                    uploadListener = Integrations.asperaUpload(dataPackage, response, listener);
                    processCache.put(key, uploadListener);
                } catch (Exception e) {
                    //To ensure uploadListener is never null, if it is we will exit and expected the user to re-upload
                    return Observable.error(e);
                }

                //Return id for session
                return Observable.just(id);
            }
        });
    }

    /**
     * Observable<JobStatus> that is determined by the listener status
     *
     * @param id The IdResponse containing the uuid/packageId
     * @return Observable<JobStatus>
     */
    public Observable<JobStatus>getSessionStatus(final IdResponse id){

        // A null id completes at once, with no cache lookup.
        if(id == null){
            return Observable.just(JobStatus.COMPLETE); //Complete the process
        }

        return Observable.defer(new Func0<Observable<JobStatus>>() {
            @Override
            public Observable<JobStatus> call() {

                //No listener, job is complete
                UploadListener uploadListener = processCache.getIfPresent(id.getUuid());
                // Never registered, expired or already removed all read as COMPLETE.
                if(uploadListener == null) {
                    return Observable.just(JobStatus.COMPLETE);
                }

                //Check and evaluate session state
                if(uploadListener.getSessionFailed()){
                    // Failed is checked before stopped, so a session that is both reports FAILED.
                    // Removing the entry makes later polls for this id report COMPLETE.
                    processCache.invalidate(id.getUuid());
                    return Observable.just(JobStatus.FAILED);
                }

                if(uploadListener.getSessionStopped()){
                    processCache.invalidate(id.getUuid());
                    return Observable.just(JobStatus.COMPLETE);
                }

                // Neither failed nor stopped, so the entry stays cached for the next poll.
                return Observable.just(JobStatus.IN_PROGRESS); // send back an in progress job status
            }
        });
    }
}
