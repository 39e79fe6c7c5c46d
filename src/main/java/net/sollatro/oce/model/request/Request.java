/*
 * Common contract for requests: each one reports its type and supplies a starter that runs it.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.starters.RequestStarter;

public interface Request {
    RequestType getType();

    RequestStarter getStarter();

}
