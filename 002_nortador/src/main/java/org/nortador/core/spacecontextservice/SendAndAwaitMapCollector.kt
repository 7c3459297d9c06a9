/*
 * Decodes each JSON string from upstream with the given deserializer and emits each decoded value
 * downstream, one message at a time, in upstream order.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

internal class SendAndAwaitMapCollector<T>(
    private val downstream: FlowCollector<T>,
    private val mapped: Flow<Any?>,
    private val service: SpaceContextServiceImpl,
    private val deserializer: DeserializationStrategy<T>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit only Strings: any other value throws ClassCastException here, outside
        // runCatching, and ends the collection.
        val json = value as String
        // Messages that fail to decode are skipped.
        runCatching { service.format.decodeFromString(deserializer, json) }
            .getOrNull()
            ?.let { downstream.emit(it) }
    }
}
