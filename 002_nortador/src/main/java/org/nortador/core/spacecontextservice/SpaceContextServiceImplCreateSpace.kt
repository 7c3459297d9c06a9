package org.nortador.core.spacecontextservice

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.SpaceCreateCommand

/**
 * Sends a create-space command and suspends until the first message arrives on flow;
 * coroutineScope ties the waiting job to this call so it is cancelled if sending fails.
 */
suspend fun SpaceContextServiceImpl.createSpaceAndAwait(flow: Flow<String>, params: org.nortador.core.spacecontextservice.model.SpaceCreateCommand): String  = coroutineScope {
    // Start waiting for the response before sending, so it cannot be missed.
    val response = firstAsync(flow)
    send(format.encodeToString(SpaceCreateCommand.serializer(), params))
    return@coroutineScope response.await()
}
