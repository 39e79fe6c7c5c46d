package net.belvelor.core.events;

/**
 * Listener will listen for not more than one concrete event
 *
 * @see net.belvelor.core.events.Event
 */

public interface EventListener<T extends Event> {
    /**
     * Receives one event of the listener's concrete type T.
     */
    public void pushEvent(final T event);
}
