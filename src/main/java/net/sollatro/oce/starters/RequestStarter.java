package net.sollatro.oce.starters;

import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;

import rx.Observable;

/**
 * Produce start events and to subscribe them on processing.
 * Example: {@link net.sollatro.oce.starters.validator.ValidatorStarter},
 */
public interface RequestStarter {
    /**
     * Observable<Void> only signals completion or error; results reach callers through the
     * listener.
     */
    Observable<Void> start(Listener<StateEvent<?, ?>> listener);
}
