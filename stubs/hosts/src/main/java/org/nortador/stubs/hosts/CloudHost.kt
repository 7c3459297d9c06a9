// Stand-in for the cloud WebSocket host (the program's `cloudUrl` setting; the LOCAL environment uses
// ws://localhost:3000), speaking the protocol as the core sends and parses it
// (org.nortador.core.cloudclient, spacecontextservice and its model, agent.model). The real service
// commands classroom devices and recognises speech; here the transcript is the text set on the
// control endpoint, and messages to the program come from the control endpoint (ControlHost).
//
// Upgrade: any path, "Authorization: Bearer <access token>" (401 without); the client id is
// "<sub>--<origin_jti>" of the token's payload, as the program builds it (403 for a token without
// them, past its exp or revoked, which makes the program refresh its token).
// Text frames, JSON objects, told apart by "action". All the client sends is kept for reading
// (GET /received/cloud on the control endpoint; audio frames are only counted, GET /received/cloudAudio):
//   SPACE_CREATE {"tenants": {tenant}}             -> {"type": "SPACE_CREATED", "payload": {"wsId": "<space id>"}}
//   SPACE_JOIN {"peerId": "...", tenant fields}    -> {"type": "SPACE_JOINED", "payload": {"wsId": "<space id>"}}
//     (the space of the connected client whose client id or deviceId is the peerId, else a new one)
//   SPACE_TENANT_UPDATE {tenant fields}               its agents replace the client's
//   SPACE_TENANTS_DELETE                              the client leaves its space, its agents are dropped
//     (tenant: from, type, application, applicationVersion, deviceId, context {locale, timezone},
//     agents [{name, version, platform, interactionLevel, status}])
//   GET_TENANTS_AGENTS_SPI                         -> {"agents": {"<name>": {"name", "version", "locations":
//     ["client:<client id>;agent:<name>;version:<version>"]}}} of all connected clients, and the cloud's
//     own RoutineCloudAgent ("agent:RoutineCloudAgent;version:1.0.0"), whose messages are only kept
//   GET_AUDIO_PUBLIC_KEY                           -> {"data": {"type": "PUBLIC_KEY", "public_key_payload":
//     "<Base64 of the PEM>", "current_server_time_sent": <epoch s>, "valid_until": <epoch s>}}
//   (messages from the control endpoint: a destination "web:;agent:<name>" is that client's web agent,
//   listed first in the request's available agents as the cloud lists a web agent)
//   SEND_MESSAGE {"destination": "...", "message": {Message}} -> the message, with "from" set to the
//     sender's client id, to the connected client(s) the destination's client:/web: part names
//   UTT_AUDIO_STREAM {"data": {"clientId", "streamId", "index", "time", "content": {"type":
//     "START_AUDIO_STREAM" | "B64_AUDIO_STREAM" | "END_AUDIO_STREAM", ...}}}: START's
//     symmetric_password_enc is unwrapped, each frame's audio_data decrypted and counted; after END
//     the final transcript for START's request_id goes back, unprocessed and post-processed:
//     {"data": {"type": "ASR_FINAL", "requestId": "<request_id>", "text": "<text>"}}, then the same
//     with "type": "POST_PROCESSED"; none while the transcript is unset (DELETE /cloud/transcript),
//     as when the recogniser never answers
//   anything else (AGENT_CONTEXT_UPDATE, RENDER_DATA_UPDATE, SPACE_CONTEXT_EVENT, DEMO_CONTEXT_UPDATE)
//   is only kept.
package org.nortador.stubs.hosts

import com.macasaet.fernet.Key
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.request.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import mu.KotlinLogging

class CloudHost {
    private val logger = KotlinLogging.logger {}
    private val keys = CloudAudioKeys()

    private class Client(val clientId: String, val tokenId: String?, val session: DefaultWebSocketServerSession) {
        val connectedAt: String = Instant.now().toString()
        @Volatile var spaceId: String? = null
        // The tenant as the last space create / join / tenant update sent it (from, type, deviceId,
        // context, agents).
        @Volatile var tenant: JsonObject? = null
    }

    private class AudioStream(val clientId: String, val start: JsonObject, val key: Key?) {
        var frames = 0
        var audioBytes = 0L
        var undecryptedFrames = 0
    }

    private val clients = CopyOnWriteArrayList<Client>()
    // The jti of the access tokens the control endpoint revoked (revokeConnectedTokens).
    private val revokedTokenIds = ConcurrentHashMap.newKeySet<String>()
    private val audioStreams = ConcurrentHashMap<String, AudioStream>()

    // The text of every final transcript, set on the control endpoint; null: no transcript is sent.
    @Volatile
    var transcript: String? = ""

    fun module(app: Application) {
        app.install(WebSockets)
        app.routing {
            route("{path...}") {
                intercept(ApplicationCallPipeline.Plugins) {
                    val refusal = refusal(call.request.header(HttpHeaders.Authorization))
                    if (refusal != null) {
                        logger.warn { "Refused a connection: ${refusal.second}" }
                        call.respondText(refusal.second, status = refusal.first)
                        finish()
                    }
                }
                webSocket {
                    val authorization = call.request.header(HttpHeaders.Authorization)!!
                    val client = Client(clientIdOf(authorization)!!, tokenPayload(authorization)?.string("jti"), this)
                    clients += client
                    logger.info { "Client ${client.clientId} connected" }
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) receive(client, frame.readText())
                        }
                    } finally {
                        clients -= client
                        logger.info { "Client ${client.clientId} disconnected" }
                    }
                }
            }
        }
    }

    private fun refusal(authorization: String?): Pair<HttpStatusCode, String>? {
        if (authorization == null || !authorization.startsWith("Bearer ", ignoreCase = true)) {
            return HttpStatusCode.Unauthorized to "No bearer token"
        }
        val payload = tokenPayload(authorization) ?: return HttpStatusCode.Forbidden to "Not a JWT access token"
        if (clientIdOf(authorization) == null) return HttpStatusCode.Forbidden to "No sub and origin_jti in the token"
        val exp = (payload["exp"] as? JsonPrimitive)?.longOrNull
        if (exp != null && exp < Instant.now().epochSecond) return HttpStatusCode.Forbidden to "Token expired"
        if (payload.string("jti") in revokedTokenIds) return HttpStatusCode.Forbidden to "Token revoked"
        return null
    }

    private fun tokenPayload(authorization: String): JsonObject? = runCatching {
        val part = authorization.substringAfter(' ').trim().split('.')[1]
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(part))) as JsonObject
    }.getOrNull()

    private fun clientIdOf(authorization: String): String? {
        val payload = tokenPayload(authorization) ?: return null
        val sub = payload.string("sub")
        val originTokenId = payload.string("origin_jti")
        return if (sub.isNullOrBlank() || originTokenId.isNullOrBlank()) null else "$sub--$originTokenId"
    }

    private suspend fun receive(client: Client, text: String) {
        val message = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
        if (message == null) {
            Received.add("cloud", jsonOf("clientId" to client.clientId, "text" to text))
            return
        }
        val action = message.string("action")
        if (action == UTT_AUDIO_STREAM) return audio(client, message)
        Received.add("cloud", jsonOf("clientId" to client.clientId, "action" to action, "message" to message))
        when (action) {
            GET_TENANTS_AGENTS_SPI -> client.send(jsonOf("agents" to availableAgents()))
            GET_AUDIO_PUBLIC_KEY -> {
                val now = Instant.now().epochSecond
                client.send(
                    jsonOf(
                        "data" to jsonOf(
                            "type" to "PUBLIC_KEY",
                            "public_key_payload" to keys.publicKeyPayload,
                            "current_server_time_sent" to now,
                            "valid_until" to now + KEY_VALIDITY_SECONDS,
                        ),
                    ),
                )
            }
            SEND_MESSAGE -> route(client, message)
            SPACE_CREATE -> {
                client.tenant = message["tenants"] as? JsonObject
                client.spaceId = newSpaceId()
                client.send(jsonOf("type" to "SPACE_CREATED", "payload" to jsonOf("wsId" to client.spaceId)))
            }
            SPACE_JOIN -> {
                val peerId = message.string("peerId")
                client.tenant = message
                client.spaceId = clients.firstOrNull { it !== client && it.spaceId != null && (it.clientId == peerId || it.tenant?.string("deviceId") == peerId) }
                    ?.spaceId ?: newSpaceId()
                client.send(jsonOf("type" to "SPACE_JOINED", "payload" to jsonOf("wsId" to client.spaceId)))
            }
            SPACE_TENANT_UPDATE -> client.tenant = message
            SPACE_TENANTS_DELETE -> {
                client.tenant = null
                client.spaceId = null
            }
        }
    }

    private fun newSpaceId() = "space-" + UUID.randomUUID().toString().take(8)

    private suspend fun route(sender: Client, transport: JsonObject) {
        val message = transport["message"] as? JsonObject ?: return
        val destination = transport.string("destination") ?: message.string("destination") ?: return
        val clientId = locatorParts(destination).let { it["client"] ?: it["web"] }
        val delivered = JsonObject(message + ("from" to JsonPrimitive(sender.clientId)))
        clients.filter { it.clientId == clientId }.forEach { it.send(delivered) }
    }

    private suspend fun audio(client: Client, message: JsonObject) {
        val data = message["data"] as? JsonObject ?: return
        val streamId = data.string("streamId") ?: return
        val content = data["content"] as? JsonObject ?: return
        when (content.string("type")) {
            "START_AUDIO_STREAM" -> {
                Received.add("cloud", jsonOf("clientId" to client.clientId, "action" to UTT_AUDIO_STREAM, "message" to message))
                val key = content.string("symmetric_password_enc")?.let { wrapped ->
                    runCatching { keys.unwrapKey(wrapped) }
                        .onFailure { logger.warn(it) { "Cannot unwrap the audio key of $streamId" } }
                        .getOrNull()
                }
                audioStreams[streamId] = AudioStream(client.clientId, content, key)
            }
            "B64_AUDIO_STREAM" -> {
                val stream = audioStreams[streamId] ?: return logger.warn { "Audio frame of $streamId without START" }
                stream.frames++
                val pcm = stream.key?.let { key ->
                    content.string("audio_data")?.let { runCatching { keys.decryptFrame(key, it) }.getOrNull() }
                }
                if (pcm != null) stream.audioBytes += pcm.size else stream.undecryptedFrames++
            }
            "END_AUDIO_STREAM" -> {
                Received.add("cloud", jsonOf("clientId" to client.clientId, "action" to UTT_AUDIO_STREAM, "message" to message))
                val stream = audioStreams.remove(streamId) ?: return logger.warn { "Audio END of $streamId without START" }
                val requestId = stream.start.string("request_id")
                val text = transcript
                Received.add(
                    "cloudAudio",
                    jsonOf(
                        "clientId" to stream.clientId,
                        "streamId" to streamId,
                        "requestId" to requestId,
                        "sampleRate" to stream.start["sample_rate"],
                        "channels" to stream.start["audio_channel_count"],
                        "encoding" to stream.start.string("encoding"),
                        "language" to stream.start.string("language_code"),
                        "frames" to stream.frames,
                        "audioBytes" to stream.audioBytes,
                        "undecryptedFrames" to stream.undecryptedFrames,
                        "transcript" to text,
                    ),
                )
                logger.info { "Audio of $streamId: ${stream.frames} frames, ${stream.audioBytes} bytes of PCM; transcript '$text'" }
                if (requestId != null && text != null) {
                    listOf("ASR_FINAL", "POST_PROCESSED").forEach { type ->
                        client.send(jsonOf("data" to jsonOf("type" to type, "requestId" to requestId, "text" to text)))
                    }
                }
            }
        }
    }

    // The agents the connected clients published, by name; a name published by several clients lists
    // each client's location.
    private fun availableAgents(): JsonObject {
        val agents = LinkedHashMap<String, Pair<String, MutableList<String>>>()
        CLOUD_AGENTS.forEach { (name, version) -> agents[name] = version to mutableListOf("agent:$name;version:$version") }
        clients.forEach { client ->
            agentsOf(client).forEach { (name, version) ->
                agents.getOrPut(name) { version to mutableListOf() }.second += location(client.clientId, name, version)
            }
        }
        return JsonObject(
            agents.mapValues { (name, entry) ->
                jsonOf("name" to name, "version" to entry.first, "locations" to JsonArray(entry.second.map(::JsonPrimitive)))
            },
        )
    }

    // Name and version of each agent (SpaceAgent) in the client's tenant.
    private fun agentsOf(client: Client): List<Pair<String, String>> =
        (client.tenant?.get("agents") as? JsonArray).orEmpty().mapNotNull { agent ->
            val fields = agent as? JsonObject ?: return@mapNotNull null
            val name = fields.string("name") ?: return@mapNotNull null
            name to fields.string("version").orEmpty()
        }

    private fun location(clientId: String, name: String, version: String) = "client:$clientId;agent:$name;version:$version"

    // --- for the control endpoint ---

    /**
     * Refuses from now on (403) the access tokens the connected clients connected with and closes
     * their connections, as the cloud does with a token it no longer accepts. Answers how many.
     */
    suspend fun revokeConnectedTokens(): Int {
        val connected = clients.toList()
        connected.forEach { client ->
            client.tokenId?.let { revokedTokenIds += it }
            client.session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Token revoked"))
        }
        return connected.size
    }

    fun stateJson(): JsonObject = jsonOf(
        "transcript" to transcript,
        "clients" to JsonArray(
            clients.map { jsonOf("clientId" to it.clientId, "connectedAt" to it.connectedAt, "spaceId" to it.spaceId, "tenant" to it.tenant) },
        ),
        "availableAgents" to availableAgents(),
    )

    /**
     * Sends [message] (a Message: destination, data, from) to the connected client [clientId], or
     * to every connected client when null, filling in what the cloud would: a missing destination
     * becomes "client:<client id>", a bare agent name the location of that client's agent, and an
     * AGENT_OPERATION without requestContext gets one (identity of the client, the available
     * agents, a new request id). Returns the messages sent, or an error text.
     */
    suspend fun sendToClients(message: JsonObject, clientId: String?): Pair<JsonArray?, String?> {
        val targets = clients.filter { clientId == null || it.clientId == clientId }
        if (targets.isEmpty()) return null to (if (clientId == null) "No client connected" else "Client $clientId is not connected")
        val available = availableAgents()
        val sent = targets.map { client ->
            val destination = message.string("destination")
            val filledDestination = when {
                destination == null -> "client:${client.clientId}"
                ':' !in destination -> agentsOf(client).firstOrNull { it.first == destination }
                    ?.let { location(client.clientId, it.first, it.second) }
                    ?: return null to "Client ${client.clientId} published no agent $destination"
                // a web agent behind the client's web agent router (the browser extension's), e.g.
                // "web:;agent:BrowserAgent": the client id and the agent's version are filled in
                locatorParts(destination).let { it["web"] == "" && it["agent"] != null } -> {
                    val name = locatorParts(destination).getValue("agent")
                    val version = locatorParts(destination)["version"] ?: agentsOf(client).firstOrNull { it.first == name }?.second.orEmpty()
                    "web:${client.clientId};agent:$name;version:$version"
                }
                else -> destination
            }
            // the cloud lists the web location first for a web agent, so what the agent dispatches
            // goes back through the web agent router
            val webAgent = locatorParts(filledDestination).takeIf { "web" in it }?.get("agent")
            val data = message["data"] as? JsonObject
            val filledData = if (data?.string("type") == "AGENT_OPERATION" && "requestContext" !in data) {
                val context = client.tenant?.get("context") as? JsonObject
                JsonObject(
                    data + ("requestContext" to jsonOf(
                        "identity" to jsonOf(
                            "locale" to context?.string("locale"),
                            "timezone" to context?.string("timezone"),
                            "clientId" to client.clientId,
                            "message" to "client:${client.clientId}",
                            "groups" to JsonArray(emptyList()),
                        ),
                        "availableAgents" to if (webAgent == null) available else JsonObject(
                            available + (webAgent to jsonOf(
                                "name" to webAgent,
                                "version" to locatorParts(filledDestination)["version"],
                                "locations" to JsonArray(
                                    listOf(JsonPrimitive(filledDestination)) +
                                        ((available[webAgent] as? JsonObject)?.get("locations") as? JsonArray).orEmpty(),
                                ),
                            )),
                        ),
                        "requestId" to UUID.randomUUID().toString(),
                    )),
                )
            } else {
                data
            }
            val filled = JsonObject(message + ("destination" to JsonPrimitive(filledDestination)) + listOfNotNull(filledData?.let { "data" to it }))
            client.send(filled)
            filled
        }
        return JsonArray(sent) to null
    }

    private suspend fun Client.send(message: JsonObject) {
        logger.debug { "To $clientId: $message" }
        session.send(Frame.Text(message.toString()))
    }

    companion object {
        // The cloud's agents the program sends to (LAST_COMMAND_AS_SHORTCUT, J20)
        private val CLOUD_AGENTS = listOf("RoutineCloudAgent" to "1.0.0")

        const val SPACE_CREATE = "SPACE_CREATE"
        const val SPACE_JOIN = "SPACE_JOIN"
        const val SPACE_TENANT_UPDATE = "SPACE_TENANT_UPDATE"
        const val SPACE_TENANTS_DELETE = "SPACE_TENANTS_DELETE"
        const val GET_TENANTS_AGENTS_SPI = "GET_TENANTS_AGENTS_SPI"
        const val GET_AUDIO_PUBLIC_KEY = "GET_AUDIO_PUBLIC_KEY"
        const val SEND_MESSAGE = "SEND_MESSAGE"
        const val UTT_AUDIO_STREAM = "UTT_AUDIO_STREAM"

        // How long the audio key is announced as valid; the core fetches a new one a minute before.
        private const val KEY_VALIDITY_SECONDS = 24 * 60 * 60L
    }
}

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

// The "key:value" parts of a message address ("client:abc;agent:volume;version:1.0.0").
private fun locatorParts(value: String): Map<String, String> = value.split(';')
    .filter { it.isNotBlank() }
    .associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
