/*
 * Turns an untyped source flow into a Flow<String> by collecting the source through a
 * MapSpaceIdNotNullCollector that wraps the downstream collector.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MapSpaceIdNotNullFlow(
    private val source: Flow<Any?>,
    private val service: SpaceContextServiceImpl
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing runs until this flow is collected, and each collection re-collects the source.
        source.collect(MapSpaceIdNotNullCollector(collector, service))
    }
}
