/*
 * Sends an available-agents command and returns the reply. decodeAvailableAgents turns raw string
 * messages into typed responses, and that flow can be passed to getAvailableAgentsAndAwait.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse

suspend fun SpaceContextServiceImpl.getAvailableAgentsAndAwait(
    flow: Flow<GetAvailableAgentsResponse>,
    params: org.nortador.core.spacecontextservice.model.GetAvailableAgentsCommand,
): GetAvailableAgentsResponse  = coroutineScope {
    // Start waiting for the response before sending, so it cannot be missed.
    val response = firstAsync(flow)
    // The command is encoded with the same format instance that decodeAvailableAgents uses for
    // replies.
    send(format.encodeToString(GetAvailableAgentsCommand.serializer(), params))
    return@coroutineScope response.await()
}

// Messages that fail to decode are skipped.
fun SpaceContextServiceImpl.decodeAvailableAgents(source: Flow<String>): Flow<GetAvailableAgentsResponse> {
    return source.mapNotNull {
        // A failed decode becomes null, and mapNotNull then drops it instead of ending the flow
        // with an error.
        kotlin.runCatching {
            format.decodeFromString(GetAvailableAgentsResponse.serializer(), it)
        }.getOrNull()
    }
}
