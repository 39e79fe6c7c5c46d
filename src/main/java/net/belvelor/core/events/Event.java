package net.belvelor.core.events;

/**
 * Generic event class.
 *
 */
public interface Event {

    // do nothing

}
