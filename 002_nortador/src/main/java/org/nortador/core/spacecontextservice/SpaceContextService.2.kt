package org.nortador.core.spacecontextservice

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.nortador.core.spacecontextservice.model.AgentContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface SpaceContextService: Service {

    suspend fun updateAgentContext(agentContext: List<AgentContext>)


    companion object {
        // Upper bound on how long a single response is awaited.
        val RESPONSE_TIMEOUT: Duration = 5.seconds
    }
}

/**
 * Serializes with the serializer the format's module resolves for T, so nullable T and contextual
 * types are encoded as declared.
 */
suspend inline fun <reified T: @Serializable Any?> SpaceContextService.send(value: T, format: Json = this.format) {
    val str = format.encodeToString(format.serializersModule.serializer<T>(), value)
    send(str)
}
