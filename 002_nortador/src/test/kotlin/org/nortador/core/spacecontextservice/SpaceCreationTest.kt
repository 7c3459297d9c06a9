package org.nortador.core.spacecontextservice

import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.core.Connected
import org.nortador.core.FakeCloudClient
import org.nortador.core.Nortador
import org.nortador.core.action
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.toJsonObject
import org.nortador.core.usecase.CreateSpaceUseCase

/** Creating the space, again after a failed send or a dropped connection. */
class SpaceCreationTest {
    /**
     * The answer that ends space creation, carrying the space id.
     */
    private val created = """{"type":"SPACE_CREATED","payload":{"wsId":"space-1"}}"""
    /**
     * An answer with no agents, for the agents request that follows creation.
     */
    private val agents = """{"agents":{}}"""

    @Test
    fun `retries creating the space when sending fails or no answer comes`() = runTest {
        var creates = 0
        val cloud = FakeCloudClient(backgroundScope).apply {
            // The first send throws before it reaches onSend. Only sends that go out are counted
            // in creates.
            failSends = 1
            onSend = { command ->
                when (command.action) {
                    // the first create that goes out gets no answer
                    "SPACE_CREATE" -> if (++creates > 1) incomingMessages.emit(created)
                    "GET_TENANTS_AGENTS_SPI" -> incomingMessages.emit(agents)
                }
            }
        }
        val createSpace = CreateSpaceUseCase(
            spaceContextService(cloud),
            MutableStateFlow(emptySet()),
            MutableStateFlow(ForegroundAgents()),
            MutableStateFlow(LocalizationContext("en-US", "Europe/Paris")),
        )
        // Returns only once an answer carries a space id, so the unanswered create has to time out
        // and be retried.
        assertEquals("space-1", createSpace())
        // Two creates went out and the first got no answer; the failed send is not among them.
        assertEquals(2, creates)
        // The first recorded send is the create, before the agents request.
        val command = cloud.sent.first().toJsonObject()
        assertEquals("SPACE_CREATE", command.action)
        // The tenant carries role as type, alternateId as deviceId, and the locale from the
        // localization context.
        val tenant = command["tenants"]!!.jsonObject
        assertEquals("PRIMARY", tenant["type"]!!.jsonPrimitive.content)
        assertEquals("USB-0000test", tenant["deviceId"]!!.jsonPrimitive.content)
        assertEquals("en-US", tenant["context"]!!.jsonObject["locale"]!!.jsonPrimitive.content)
    }

    @Test
    fun `the primary core creates its space again after the connection drops`() = runBlocking {
        // The server adds creates on its own threads while this test reads them.
        val creates = Collections.synchronizedList(mutableListOf<JsonObject>())
        // Port 0 lets the system pick a free port, which is read back from the connectors below.
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/") {
                    for (frame in incoming) {
                        // Frames that are not text are skipped.
                        val command = (frame as? Frame.Text)?.readText()?.toJsonObject() ?: continue
                        when (command.action) {
                            "SPACE_CREATE" -> {
                                creates += command
                                // The first connection drops before the space is created
                                if (creates.size == 1) close(CloseReason(CloseReason.Codes.GOING_AWAY, "restarting"))
                                else send(Frame.Text(created))
                            }
                            "GET_TENANTS_AGENTS_SPI" -> send(Frame.Text(agents))
                        }
                    }
                }
            }
        }.start()
        val core = Nortador.primary(
            platform = "LINUX",
            name = "Test desk",
            clientIdStream = MutableStateFlow("me"),
            deviceId = "DEV-0000test",
            alternateId = "USB-0000test",
            webAgentRouter = null,
            agentStream = MutableStateFlow(emptySet()),
            foregroundAgentStream = MutableStateFlow(ForegroundAgents()),
            keyEventStream = emptyFlow(),
        )
        try {
            val port = server.resolvedConnectors().first().port
            core.connect { url("ws://127.0.0.1:$port/") }
            // Connected alone is not enough: the wait is for a state whose spaceId is set.
            val state = withTimeout(20.seconds) { core.connectionState.first { it is Connected && it.spaceId != null } }
            assertEquals(Connected("space-1"), state)
            // At least two creates: the one cut off by the close, and one after reconnecting.
            assertTrue(creates.size >= 2, "the space was not created again: $creates")
            val agentNames = creates.last()["tenants"]!!.jsonObject["agents"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
            // The primary core adds a Render agent of its own, even though no agents were given.
            assertTrue("Render" in agentNames)
        } finally {
            // The core is stopped before the server. The server gets 100 ms of grace and 1000 ms
            // in all to stop.
            core.disconnect()
            core.cancel()
            server.stop(100, 1000)
        }
    }
}
