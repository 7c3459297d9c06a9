/*
 * Implements the space context service by delegating the cloud client's connection. It serializes
 * commands to JSON strings and sends them, and reads replies by trying to decode each incoming
 * string as the expected type. Request/response calls (create, join, available agents, encryption
 * key) start collecting incoming before they send, then wait up to RESPONSE_TIMEOUT for the first
 * message that decodes. Client-state updates go through sendIfConnected, which drops them while
 * disconnected and only logs send failures. Creating or joining a space refreshes an in-memory
 * cache of available agents, which is cleared whenever the connection state reports no space
 * context.
 */
package org.nortador.core.spacecontextservice

import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.agent.model.Message
import org.nortador.core.BuildConfig
import org.nortador.core.SpaceContextEvent
import org.nortador.core.audio.EndSegment
import org.nortador.core.audio.FrameSegment
import org.nortador.core.audio.SpeechSessionSegment
import org.nortador.core.audio.StartSegment
import org.nortador.core.audio.StartTranscript
import org.nortador.core.cloudclient.CloudClient
import org.nortador.core.encryption.Encryptor
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.DEMO_ID
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.render.Render
import org.nortador.core.spacecontextservice.model.AgentContext
import org.nortador.core.spacecontextservice.model.AgentContextUpdateCommand
import org.nortador.core.spacecontextservice.model.DemoContextUpdateCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyCommand
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.ProcessSpeechSessionSegment
import org.nortador.core.spacecontextservice.model.RenderDataUpdateCommand
import org.nortador.core.spacecontextservice.model.SpaceAgent
import org.nortador.core.spacecontextservice.model.SpaceContextEventCommand
import org.nortador.core.spacecontextservice.model.SpaceCreateCommand
import org.nortador.core.spacecontextservice.model.SpaceJoinCommand
import org.nortador.core.spacecontextservice.model.SpaceTenantUpdateCommand
import org.nortador.core.spacecontextservice.model.SpaceTenantsDeleteCommand
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.spacecontextservice.model.TranscriptionUpdate
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The identity fields (name, role, application, alternateId) are copied into every tenant command.
 * uniqueId defaults to the first 8 characters of a random UUID and is placed in speech stream ids.
 * now is injectable so segment timestamps can be fixed.
 */
class SpaceContextServiceImpl(
  private val cloudClient: CloudClient,
  private val platform: String,
  private val role: String,
  private val alternateId: String?,
  private val name: String,
  private val applicationName: String?,
  private val applicationVersion: String?,
  override val format: Json,
  internal val clientIdStream: StateFlow<String?>,
  private val uniqueId: String = UUID.randomUUID().toString().take(8),
  private val now: () -> Instant = { Instant.now() },
  internal val log: Logger = LoggerFactory.getLogger(SpaceContextService::class.java)
) : SpaceContextService, CloudClient by cloudClient {
  companion object {
    /**
     * Interaction levels sent per agent, chosen by getInteractionLevel from the ForegroundAgents
     * passed in.
     */
    private const val INTERACTION_LEVEL_FOREGROUND = "FOREGROUND"
    private const val INTERACTION_LEVEL_BACKGROUND = "BACKGROUND"
    private const val INTERACTION_LEVEL_UNKNOWN = "UNKNOWN"
    const val ROLE_PRIMARY = "PRIMARY"
    @Suppress("unused")
    const val ROLE_SECONDARY = "SECONDARY"
  }

  // Null means not fetched yet or invalidated by setLocalCachedAvailableAgents; only
  // getAvailableAgents assigns a value.
  private var cachedAvailableAgents: GetAvailableAgentsResponse? = null

  // Drops messages whose sender equals the current client id, so this client does not receive its
  // own echoes. The id is read per message, so while it is null only messages with a null sender
  // are dropped. Decoding runs only while there is at least one subscriber.
  override val messageStream: SharedFlow<Message> =
    incoming
      .map<Message>()
      .filter { it.from != clientIdStream.value }
      .shareIn(this, SharingStarted.WhileSubscribed())

  // Keeps only messages that decode as TranscriptionUpdate and unwraps their data.
  override val transcriptionStream: SharedFlow<Transcript> =
    incoming
      .map<TranscriptionUpdate>()
      .map { it.data }
      .shareIn(this, SharingStarted.WhileSubscribed())

  // Returns the wsId of the first incoming message that decodes as a created or joined response.
  // It then awaits a fresh agent list, so a failure there makes this call throw even though the
  // space already exists.
  override suspend fun createSpace(
    agentSet: Set<AgentRecord>,
    foregroundAgents: ForegroundAgents,
    context: LocalizationContext
  ): String =
    incoming.mapSpaceId().sendAndAwaitResponse(
      SpaceCreateCommand(
        tenants = SpaceCreateCommand.Tenant(
          from = name,
          type = role,
          application = applicationName,
          applicationVersion = applicationVersion,
          deviceId = alternateId,
          context = context,
          agents = toSpaceAgentList(agentSet, foregroundAgents)
        )
      )
    ).also { getAvailableAgents() }

  // Same flow as createSpace, with the peer id added. It resolves on the first created-or-joined
  // response, whichever arrives.
  override suspend fun joinSpace(
    peerId: String,
    agentSet: Set<AgentRecord>,
    foregroundAgents: ForegroundAgents,
    context: LocalizationContext
  ): String =
    incoming.mapSpaceId().sendAndAwaitResponse(
      SpaceJoinCommand(
        peerId = peerId,
        from = name,
        type = role,
        application = applicationName,
        applicationVersion = applicationVersion,
        deviceId = alternateId,
        context = context,
        agents = toSpaceAgentList(agentSet, foregroundAgents)
      )
    ).also { getAvailableAgents() }

  // Fire-and-forget: nothing is awaited, and unlike sendIfConnected any send failure propagates to
  // the caller.
  override suspend fun updateTenants(
    agentSet: Set<AgentRecord>,
    foregroundAgents: ForegroundAgents,
    context: LocalizationContext,
  ) {
    send(
      format.encodeToString(
        SpaceTenantUpdateCommand(
          from = name,
          type = role,
          application = applicationName,
          applicationVersion = applicationVersion,
          deviceId = alternateId,
          context = context,
          agents = toSpaceAgentList(agentSet, foregroundAgents)
        )
      )
    )
  }

  override suspend fun updateContext(context: List<AgentContext>) {
    send(format.encodeToString(AgentContextUpdateCommand(contextData = context)))
  }

  override suspend fun deleteTenants() {
    send(format.encodeToString(SpaceTenantsDeleteCommand()))
  }

  // Each call is a new round trip; the cache is written only after a response arrives, so a
  // timeout leaves the previous cache in place.
  override suspend fun getAvailableAgents(): GetAvailableAgentsResponse {
    val response = sendAndAwaitResponse<_, GetAvailableAgentsResponse>(
      GetAvailableAgentsCommand()
    )

    cachedAvailableAgents = response.copy()
    return response
  }

  override suspend fun getEncryptionKey(): GetEncryptionKeyResponse {
    return sendAndAwaitResponse<_, GetEncryptionKeyResponse>(
      GetEncryptionKeyCommand()
    )
  }

  override suspend fun sendSpeechSegment(
    segment: SpeechSessionSegment,
    encryptor: Encryptor
  ) {
    // Throws IllegalStateException before anything is sent if no client id has been assigned yet.
    val clientId = clientIdStream.value ?: error("Client ID not available")
    // For example, client "abc", uniqueId "1a2b3c4d" and ordinal 2 give
    // "client:abc;uuid:1a2b3c4d;session:2".
    val streamId = "client:$clientId;uuid:$uniqueId;session:${segment.ordinal}"
    val sequence = segment.index
    val timestamp = now().toEpochMilli().toString()
    // Both start kinds share one builder, which marks transcription sessions by type.
    val payload = when (segment) {
      is StartTranscript,
      is StartSegment -> segment.buildStartSessionSegment(encryptor)
      is FrameSegment -> {
        // The raw frame bytes are Base64-encoded first because encrypt takes a String.
        val encoded = Base64.getEncoder().encodeToString(segment.frame)
        ProcessSpeechSessionSegment.Frame(
          audio = encryptor.encrypt(encoded)
        )
      }
      is EndSegment -> ProcessSpeechSessionSegment.End
    }

    send(
      format.encodeToString(
        ProcessSpeechSessionSegment(
          data = ProcessSpeechSessionSegment.Data(
            clientId = clientId,
            streamId = streamId,
            index = sequence,
            time = timestamp,
            content = payload
          )
        )
      )
    )
  }

  // Uses the cache when present, otherwise performs and caches a full request.
  override suspend fun getLocalCachedAvailableAgents(): GetAvailableAgentsResponse =
    cachedAvailableAgents ?: getAvailableAgents()

  // createSpace and joinSpace fill the cache for the space they enter.
  override suspend fun setLocalCachedAvailableAgents(state: org.nortador.core.ConnectionState) {
    // Only ever clears the cache and never refills it here.
    if (!state.isSpaceContextAvailable) cachedAvailableAgents = null
  }

  // Returns the space id only for a device whose alternateId ends with DEMO_ID and only while the
  // given state is Connected; otherwise it returns null.
  override fun getDemoContext(state: org.nortador.core.ConnectionState): String? =
    if (alternateId?.endsWith(DEMO_ID) == true) (state as? org.nortador.core.Connected)?.spaceId else null

  override suspend fun setDemoContext(demoContext: String) {
    sendIfConnected(format.encodeToString(DemoContextUpdateCommand(spaceId = demoContext)))
  }

  override suspend fun clearDemoContext() {
    // A null spaceId is sent to clear the demo context.
    sendIfConnected(format.encodeToString(DemoContextUpdateCommand(spaceId = null)))
  }

  override suspend fun setRenderData(render: Render) {
    // Arguments are positional, so their order must match the command's constructor.
    sendIfConnected(format.encodeToString(RenderDataUpdateCommand(render.title, render.requestId, render.kind)))
  }

  override suspend fun sendEvent(event: SpaceContextEvent) {
    sendIfConnected(
      format.encodeToString(
        SpaceContextEventCommand(
          signalName = event.signalName,
          signalVersion = event.signalVersion,
          payload = SpaceContextEventCommand.KeyEventPayloadData(event.payload.key, event.payload.action)
        )
      )
    )
  }

  // Reads the latest value on every access.
  override val clientId: String?
    get() = clientIdStream.value

  override val clientVersion: String = BuildConfig.VERSION

  // Client state is sent only while connected: the cloud drops it with the connection anyway, and a
  // failed send must not end the collector that reports it.
  private suspend fun sendIfConnected(content: String) {
    // Checks the delegated cloud-client connection state, not the core ConnectionState used
    // elsewhere in this class.
    if (connectionState.value !is org.nortador.core.cloudclient.Connected) return
    try {
      send(content)
    } catch (exception: Exception) {
      // Cancellation is rethrown so the caller's coroutine still cancels; all other exceptions are
      // only logged.
      if (exception is CancellationException) throw exception
      log.warn("Failed to send client state: ${exception.message}")
    }
  }

  private fun toSpaceAgentList(
    agentSet: Set<AgentRecord>,
    foregroundAgents: ForegroundAgents
  ): List<SpaceAgent> =
    agentSet.map { agent ->
      SpaceAgent(
        name = agent.agentName,
        version = agent.agentVersion,
        platform = platform,
        interactionLevel = foregroundAgents.getInteractionLevel(agent.agentName)
      )
    }

  private fun ForegroundAgents.getInteractionLevel(
    agentId: String
  ): String =
    when {
      // Focus wins: an agent that is both focused and listed in other is reported as FOREGROUND.
      focused == agentId -> INTERACTION_LEVEL_FOREGROUND
      other.contains(agentId) -> INTERACTION_LEVEL_BACKGROUND
      else -> INTERACTION_LEVEL_UNKNOWN
    }

  // Tries the created shape first, then the joined shape. Messages that fit neither are skipped
  // rather than ending the flow.
  private fun Flow<String>.mapSpaceId(): Flow<String> =
    mapNotNull { message ->
      try {
        format.decodeFromString<SpaceCreatedResponse>(message).payload.wsId
      } catch (exception: SerializationException) {
        try {
          format.decodeFromString<SpaceJoinedResponse>(message).payload.wsId
        } catch (exception: SerializationException) {
          null
        }
      }
    }

  // Awaits the first incoming message that decodes as R. R must be given explicitly because it
  // cannot be inferred from params.
  private suspend inline fun <reified T, reified R : Any> sendAndAwaitResponse(
    params: T
  ) : R = incoming.map<R>().sendAndAwaitResponse(params)

  private suspend inline fun <reified T, reified R : Any> Flow<R>.sendAndAwaitResponse(
    params: T
  ): R = coroutineScope {
    // Subscribe before sending so the response cannot be missed
    val deferred = async(start = CoroutineStart.UNDISPATCHED) {
      try {
        withTimeout(SpaceContextService.RESPONSE_TIMEOUT) { this@sendAndAwaitResponse.first() }
      } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a cancellation, so a child failing with it could be
        // treated as cancelled rather than failed. Wrapping it makes a timeout a normal exception
        // thrown from await.
        throw RuntimeException(e)
      }
    }
    send(format.encodeToString(params))
    // If send throws, coroutineScope cancels the waiting child and rethrows the send error.
    deferred.await()
  }

  // Undecodable messages become null and are filtered out. Other errors are logged and skipped,
  // except cancellation, which is rethrown so collection still stops.
  private inline fun <reified T: Any> Flow<String>.map(): Flow<T> =
    mapNotNull {
      try {
        format.decodeFromString<T>(it)
      } catch (exception: SerializationException) {
        null
      } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        log.error("Failed to parse incoming message due to: ${exception.message}", exception)
        null
      }
    }

  private fun SpeechSessionSegment.buildStartSessionSegment(
    encryptor: Encryptor
  ): ProcessSpeechSessionSegment.Start {
    val requestId = this.requestId
    val sampleRate = audioFormat.sampleRate
    // Falls back to the JVM default locale when the audio format gives no language tag.
    val language = audioFormat.languageTag ?: Locale.getDefault().toLanguageTag()
    val channels = audioFormat.channels
    val encoding = audioFormat.encoding
    val publicKey = encryptor.publicKey
    // Only transcript starts open a transcription session; plain segment starts do not.
    val isTranscriptionSession = this is StartTranscript
    // The symmetric key is taken already encrypted from the encryptor and sent as is.
    val secretKey = encryptor.symmetricKeyEncrypted


    return  ProcessSpeechSessionSegment.Start(
      requestId = requestId,
      sampleRate = sampleRate,
      languageTag = language,
      channelCount = channels,
      encoding = encoding,
      publicKey = publicKey,
      symmetricPasswordEncrypted = secretKey,
      isTranscriptionSession = isTranscriptionSession
    )
  }

}

/**
 * Starts a child coroutine in this scope that waits up to RESPONSE_TIMEOUT for the flow's first
 * element. A timeout is wrapped in RuntimeException, as in sendAndAwaitResponse. With default
 * start, collection may begin only after the caller next suspends.
 */
internal inline fun <T> CoroutineScope.firstAsync(flow: Flow<T>): Deferred<T> = async {
    try {
        withTimeout(SpaceContextService.RESPONSE_TIMEOUT) { flow.first() }
    } catch (e: TimeoutCancellationException) {
        throw RuntimeException(e)
    }
}
