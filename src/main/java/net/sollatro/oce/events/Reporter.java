/*
 * Accepts state events of any target and state type for reporting.
 */
package net.sollatro.oce.events;

public interface Reporter {

    void report(StateEvent<?, ?> event);

}
