package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the space id of each created or joined response; any other value is dropped.
 */
internal class MapSpaceIdNotNullCollector(
    private val downstream: FlowCollector<String>,
    private val service: SpaceContextServiceImpl
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val json = value as? String ?: return
        // The joined decode runs only when the created decode throws; both responses carry their
        // id in payload.wsId.
        val spaceId = runCatching { service.format.decodeFromString(SpaceCreatedResponse.serializer(), json).payload.wsId }
            .recoverCatching { service.format.decodeFromString(SpaceJoinedResponse.serializer(), json).payload.wsId }
            .getOrNull()
        if (spaceId != null) downstream.emit(spaceId)
    }
}
