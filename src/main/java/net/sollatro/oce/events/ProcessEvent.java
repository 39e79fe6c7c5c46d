/*
 * Generic state event over ProcessState whose builder adds a state setter to the shared StateEvent
 * fields; build copies all of them, error included, into a new event.
 */
package net.sollatro.oce.events;

import net.sollatro.oce.model.ProcessState;

public class ProcessEvent<T> extends StateEvent<T, ProcessState> {

    private ProcessEvent(T target, ProcessState state, Throwable error, String label, long total, long current) {
        super(target, state, error, label, total, current);
    }

    public static class Builder<T> extends StateEvent.Builder<T, ProcessState, ProcessEvent<T>, Builder<T>> {
        /**
         * Null until setState is called; build passes it through as set.
         */
        private ProcessState state;

        public static <T> Builder<T> builder() {
            return new Builder<>();
        }

        public Builder<T> setState(ProcessState state) {
            this.state = state;
            return this;
        }

        @Override
        protected Builder<T> getThis() {
            return this;
        }

        @Override
        public ProcessEvent<T> build() {
            return new ProcessEvent<>(target, state, error, label, total, current);
        }
    }
}
