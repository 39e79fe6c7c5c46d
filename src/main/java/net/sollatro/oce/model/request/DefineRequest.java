/*
 * Wraps define conversion information as a request of the define type, and gives a new define
 * starter that receives this request each time a starter is asked for.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.DefineConversionInfo;
import net.sollatro.oce.starters.RequestStarter;
import net.sollatro.oce.starters.define.DefineStarter;

public class DefineRequest implements Request {

    private DefineConversionInfo info;

    public DefineRequest(DefineConversionInfo info) {
        this.info = info;
    }

    @Override
    public RequestType getType() {
        return RequestType.DEFINE;
    }

    @Override
    public RequestStarter getStarter() {
        return new DefineStarter(this);
    }

    public DefineConversionInfo getInfo() {
        return info;
    }
}
