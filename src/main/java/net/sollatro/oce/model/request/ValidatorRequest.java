/*
 * Holds the data package for a validator run and reports the validator type. getStarter makes a
 * new validator starter on each call and passes this request to it.
 */
package net.sollatro.oce.model.request;

import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.starters.RequestStarter;
import net.sollatro.oce.starters.validator.ValidatorStarter;

public class ValidatorRequest implements Request {

    private final DataPackage dataPackage;

    public ValidatorRequest(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    @Override
    public RequestType getType() {
        return RequestType.VALIDATOR;
    }

    @Override
    public RequestStarter getStarter() {
        return new ValidatorStarter(this);
    }
}
