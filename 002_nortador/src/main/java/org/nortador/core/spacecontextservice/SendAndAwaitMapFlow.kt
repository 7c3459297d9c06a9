/*
 * A cold Flow<T> that collects its source once per collection and sends every element through
 * SendAndAwaitMapCollector to be decoded into T.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

private class SendAndAwaitMapFlow<out T>(
    private val source: Flow<Any?>,
    private val mapped: Flow<Any?>,
    private val service: SpaceContextServiceImpl,
    private val deserializer: DeserializationStrategy<T>
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Each collection gets a fresh collector bound to the caller's collector.
        source.collect(SendAndAwaitMapCollector(collector, mapped, service, deserializer))
    }
}
