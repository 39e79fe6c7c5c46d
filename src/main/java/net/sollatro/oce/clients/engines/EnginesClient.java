package net.sollatro.oce.clients.engines;

import net.belvelor.core.model.EngineDescriptor;

import rx.Observable;

/**
 * A specified interface with a specification of engine
 * client in terms of all available supported operations. 
 * <br/> 
 * <p/>
 */
public interface EnginesClient {

    /**
     * Get engine
     *
     * @return A collection of engine descriptors.
     */
    Observable<EngineDescriptor> getEngines();

    /**
     * Get the specified engine
     *
     * @param name name of the engine to return (e.g. 'OpenCDISC 2.0.0')
     * @return An engine descriptor.
     */
    Observable<EngineDescriptor> getEngineByName(String name);

    /**
     * Get the latest engine
     *
     * @return The latest engine.
     */
    Observable<EngineDescriptor> getLatestEngine();

}
