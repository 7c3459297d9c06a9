package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString

// The response listener is started before the request is sent.
private suspend inline fun <reified T> CoroutineScope.sendAndAwaitFirstResponseOther(
    flow: Flow<Any?>,
    service: SpaceContextService,
    params: T
) = firstAsync(flow)
    .also { service.send(service.format.encodeToString(params)) }
    .await()
