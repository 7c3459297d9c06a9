package org.nortador.desktopapp.coresdk.agent.impl

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * The shared running program, signed in with AccountSteps so that it is connected to the cloud stand-in;
 * intents and actions reach its agents through the control endpoint (POST /cloud/messages) as the cloud
 * sends them.
 */
internal object SignedInProgram {

    /** The cloud client id of the signed-in program (AccountSteps), once its agents are published. */
    @Synchronized
    fun clientId(): String {
        // @Synchronized makes concurrent callers start and sign in one at a time.
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        // Up to 60 s is allowed for the sign-in and the cloud connection. Without a published
        // client id this throws.
        return RunningProgram.await(60_000) { publishedClientId() } ?: error("no cloud connection after the sign-in")
    }

    /** Sends an operation to the agent at [destination] as the cloud does; answers its request id. */
    fun send(destination: String, type: String, name: String, params: String): String {
        // The operation carries its name under a key equal to the lowercased type, e.g. INTENT
        // gives "intent": "HELP" and ACTION gives "action": "SWITCH_LANGUAGE".
        val key = type.lowercase()
        // Params go in as raw JSON, so callers pass an object's text. Destination and name are
        // inserted as they are and must not contain quotes.
        val (status, body) = RunningProgram.request(
            "POST", "${RunningProgram.CONTROL}/cloud/messages",
            """{"destination": "$destination", "data": {"type": "AGENT_OPERATION", "operation": {"type": "$type", "$key": "$name", "params": $params}}}""",
        )
        check(status == 200) { "POST /cloud/messages: $status $body" }
        // The reply is an array of exactly one message; single() throws on any other count.
        return Json.parseToJsonElement(body).jsonArray.single().jsonObject["data"]!!.jsonObject["requestContext"]!!
            .jsonObject["requestId"]!!.jsonPrimitive.content
    }

    /** What the stand-in hosts received under [key] (e.g. cloud, tts, signIn). */
    fun received(key: String): List<JsonObject> {
        val (status, body) = RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/$key")
        // A non-200 answer reads as nothing received.
        return if (status == 200) Json.parseToJsonElement(body).jsonArray.map { it.jsonObject } else emptyList()
    }

    /** The render the program sent the cloud for [requestId] (RENDER_DATA_UPDATE), when there is one. */
    fun renderOf(requestId: String): JsonObject? =
        received("cloud").map { it["message"]!!.jsonObject }
            .firstOrNull { it["action"]?.jsonPrimitive?.contentOrNull == "RENDER_DATA_UPDATE" && it["requestId"]?.jsonPrimitive?.contentOrNull == requestId }

    /**
     * This takes the first client only and throws if the answer has no "clients".
     */
    fun cloudClient(): JsonObject? =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/cloud").second)
            .jsonObject["clients"]!!.jsonArray.firstOrNull()?.jsonObject

    /**
     * A missing file reads as no URLs opened.
     */
    fun openedUrls(): List<String> = RunningProgram.openedUrls.takeIf { it.exists() }?.readLines().orEmpty()

    /**
     * A client counts only once its tenant lists a non-empty agents array.
     */
    private fun publishedClientId(): String? = cloudClient()
        ?.takeIf { (it["tenant"] as? JsonObject)?.get("agents")?.let { agents -> (agents as JsonArray).isNotEmpty() } == true }
        ?.get("clientId")?.jsonPrimitive?.content
}

/** The browser extension's side of the local server's WebSocket (ws://localhost:3513/). */
internal class ExtensionSocket : AutoCloseable {
    private val frames = LinkedBlockingQueue<JsonObject>()
    /**
     * A text message may arrive in several pieces. They gather here until the one marked last, and
     * then the whole is parsed.
     */
    private val partial = StringBuilder()
    private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://localhost:3513/"), object : WebSocket.Listener {
            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                partial.append(data)
                if (last) {
                    frames.add(Json.parseToJsonElement(partial.toString()).jsonObject)
                    partial.setLength(0)
                }
                // The WebSocket delivers one more message only after request(1); without it the
                // listener would receive nothing further.
                webSocket.request(1)
                return null
            }
        }).join()

    fun send(text: String) {
        socket.sendText(text, true).join()
    }

    /** The next message the program sends whose operation is the action [action]; null after [timeoutMs]. */
    fun nextAction(action: String, timeoutMs: Long = 20_000): JsonObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // poll waits for the remaining time and returns null when it runs out. Frames for
            // other actions are discarded, not kept for later calls.
            val frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
            val operation = frame["data"]?.jsonObject?.get("operation")?.jsonObject
            if (operation?.get("action")?.jsonPrimitive?.contentOrNull == action) return operation
        }
    }

    override fun close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
        // the program sees the close and marks the extension disconnected
        Thread.sleep(1_000)
    }
}
