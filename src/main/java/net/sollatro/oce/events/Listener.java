/*
 * Receives state events of one type and exposes a Response.
 */
package net.sollatro.oce.events;

import net.sollatro.oce.model.response.Response;

public interface Listener<T extends StateEvent<?, ?>> {

    void listen(T event);

    Response getResponse();

}
