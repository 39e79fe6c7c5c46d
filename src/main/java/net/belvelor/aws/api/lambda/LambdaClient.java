package net.belvelor.aws.api.lambda;

import net.belvelor.aws.api.model.EngineConformance;

import rx.Observable;

/**
 * Engine configuration data served by a Lambda endpoint, delivered through an RxJava Observable.
 */
public interface LambdaClient {
	/**
	 * Gets the engine configuration from AWS at this moment
	 *
	 * @return {@link EngineConformance}
	 */
	public Observable<EngineConformance> getEngineConformance();
}
