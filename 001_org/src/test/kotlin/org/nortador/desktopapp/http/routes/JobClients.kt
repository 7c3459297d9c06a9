package org.nortador.desktopapp.http.routes

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * Test helpers of the local server's job tests: a WebSocket client that plays the browser
 * extension or another instance (AccountSteps signs the program in).
 */
internal object JobClients {

    /** Opens a WebSocket to [path] of the local server and runs [block] in it; closed afterwards. */
    fun <T> webSocket(path: String, block: suspend DefaultClientWebSocketSession.() -> T): T = runBlocking {
        // Blocks the calling thread until the block has run and the socket has closed.
        openWebSocket(path, block)
    }

    /**
     * Uses a fresh client for each call, closed by use. A failed handshake is thrown from here, as
     * in the refused second connection.
     */
    suspend fun <T> openWebSocket(path: String, block: suspend DefaultClientWebSocketSession.() -> T): T =
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            var result: T? = null
            // The local server listens on port 3513.
            client.webSocket("ws://localhost:3513$path") { result = block() }
            @Suppress("UNCHECKED_CAST")
            result as T
        }

    /** The next text frame, as JSON. */
    suspend fun DefaultClientWebSocketSession.nextJson(timeoutMs: Long = 15_000): JsonElement = withTimeout(timeoutMs) {
        while (true) {
            // Frames that are not text are skipped.
            val frame = incoming.receive()
            if (frame is Frame.Text) return@withTimeout Json.parseToJsonElement(frame.readText())
        }
        // A while loop is not an expression, so the lambda needs a last expression of type Nothing
        // to type-check.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    suspend fun DefaultClientWebSocketSession.sendText(text: String) = send(Frame.Text(text))

    /**
     * Throws if any value of the state is not a boolean.
     */
    fun diagnostic(): Map<String, Boolean> =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/diagnostic").second)
            .jsonObject.mapValues { it.value.jsonPrimitive.boolean }

    /** What the stand-ins received under [key] (GET /received/KEY of the control endpoint). */
    fun received(key: String): List<JsonElement> =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/$key").second)
            .let { it as? kotlinx.serialization.json.JsonArray ?: emptyList() }
}
