package org.nortador.core.spacecontextservice

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.nortador.agent.model.Message
import org.nortador.core.SpaceContextEvent
import org.nortador.core.audio.SpeechSessionSegment
import org.nortador.core.cloudclient.CloudClient
import org.nortador.core.encryption.Encryptor
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.render.Render
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.Transcript

/**
 * Cloud-side view of a shared space: membership, agent context, keys and the streams of incoming
 * messages and transcripts.
 */
interface SpaceContextService : CloudClient {
    /**
     * Json used to encode outgoing transport messages; callers rely on it to match what the
     * service decodes.
     */
    val format: Json
    /**
     * Shared flows, so every collector sees the same emissions, and a late collector can miss
     * earlier ones.
     */
    val messageStream: SharedFlow<Message>
    val transcriptionStream: SharedFlow<Transcript>
    suspend fun createSpace(
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext,
    ): String
    /**
     * Returns a String from the service, like createSpace.
     */
    suspend fun joinSpace(
        peerId: String,
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext,
    ): String
    suspend fun updateTenants(
        agentSet: Set<AgentRecord>,
        foregroundAgents: ForegroundAgents,
        context: LocalizationContext,
    )

    suspend fun updateContext(context: List<AgentContext>)
    suspend fun deleteTenants()

    suspend fun getAvailableAgents(): GetAvailableAgentsResponse
    suspend fun getEncryptionKey(): GetEncryptionKeyResponse
    suspend fun sendSpeechSegment(
        segment: SpeechSessionSegment,
        encryptor: Encryptor,
    )

    /**
     * Reads locally cached agents, unlike getAvailableAgents.
     */
    suspend fun getLocalCachedAvailableAgents(): GetAvailableAgentsResponse

    /**
     * Follows the client's connection state: the cached agents belong to the space connected to,
     * so they are dropped when the client is no longer in a space.
     */
    suspend fun setLocalCachedAvailableAgents(state: org.nortador.core.ConnectionState)

    /**
     * The id of the space a demo device is in (one whose ids were generated for demo purposes),
     * or null; a non-null value is announced with setDemoContext, null with clearDemoContext.
     */
    fun getDemoContext(state: org.nortador.core.ConnectionState): String?
    suspend fun setDemoContext(demoContext: String)
    suspend fun clearDemoContext()

    /**
     * The render this client shows, sent to its space.
     */
    suspend fun setRenderData(render: Render)

    /**
     * Sends a signal of this client, e.g. a remote button press, to its space.
     */
    suspend fun sendEvent(event: SpaceContextEvent)

    /**
     * Current client id, null while unknown, and the version of this client core.
     */
    val clientId: String?
    val clientVersion: String

    /**
     * Timing constants shared by implementations of this service.
     */
    companion object {
        val MESSAGE_SEND_INTERVAL: Duration = 1.seconds
        val RESPONSE_TIMEOUT: Duration = 15.seconds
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
