/*
 * State event that always reports the COMPLETED process state with a null error; its builder sets
 * target, label and counts, and any error set on it is not passed on.
 */
package net.sollatro.oce.events;

import net.sollatro.oce.model.ProcessState;
import net.sollatro.oce.model.response.Response;

public class CompletedEvent extends StateEvent<Response, ProcessState> {

    /**
     * Private, so instances come only from the nested builder.
     */
    private CompletedEvent(Response target, String label, long total, long current) {
        super(target, ProcessState.COMPLETED, null, label, total, current);
    }

    public static class Builder extends StateEvent.Builder<Response, ProcessState, CompletedEvent, Builder> {

        public static Builder builder() {
            return new Builder();
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public CompletedEvent build() {
            return new CompletedEvent(target, label, total, current);
        }
    }
}
