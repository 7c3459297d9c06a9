package org.nortador.agent.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.nortador.message.model.MARBuilderV1

/** The addresses routing rests on, and the message JSON the core exchanges with the cloud. */
class MessageModelTest {
    // The configuration of the core's format (Nortador.format)
    private val format = Json {
        // Must match the core's format: unknown keys are skipped and defaulted fields are still
        // written, so a round trip here means what it does in the core.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Test
    fun `locators tell local, web and cloud agents apart`() {
        // A local address is made of client, agent and version segments, each written as
        // name:value and joined by semicolons.
        val local = Locator("client:c1;agent:volume;version:1.0.0")
        assertEquals("volume", local.agentName)
        assertEquals("1.0.0", local.agentVersion)
        assertEquals("c1", local.clientId)
        // Local means a client segment whose id matches the given client.
        assertTrue(isLocal(local, "c1"))
        assertFalse(isLocal(local, "c2"))
        assertFalse(isWeb(local))

        // A web segment in place of client makes the address web, and never local, even for the
        // same id.
        val web = Locator("web:c1;agent:Browser;version:2.0.0")
        assertTrue(isWeb(web))
        assertFalse(isLocal(web, "c1"))
        assertEquals("Browser", web.agentName)

        // With no client or web segment the address is a cloud one and has no client id.
        val cloud = Locator("agent:Routine;version:1.0.0")
        assertFalse(isWeb(cloud))
        assertFalse(isLocal(cloud, "c1"))
        assertNull(cloud.clientId)

        // MARBuilderV1.client gives only the client segment, so there is no agent name.
        val client = Locator(MARBuilderV1.client("c1"))
        assertEquals("c1", client.clientId)
        assertNull(client.agentName)
    }

    @Test
    fun `every operation and payload kind survives the core's format`() {
        val params = buildJsonObject { put("url", "https://example.org") }
        val requestContext = RequestContext(
            identity = Identity(locale = "en-US", timezone = "UTC", clientId = "c1", message = MARBuilderV1.client("c1")),
            availableAgents = mapOf("volume" to AgentMetadata("volume", "1.0.0", listOf("client:c1;agent:volume;version:1.0.0"))),
            requestId = "r1",
        )
        val target = "client:c1;agent:volume;version:1.0.0"
        val cases = listOf(
            "AGENT_OPERATION" to AgentOperation(requestContext, Action("OPEN_URL", params)),
            "AGENT_OPERATION" to AgentOperation(requestContext, Intent("VOLUME_UP", "louder", params)),
            "AGENT_OPERATION" to AgentOperation(requestContext, KeyEvent("MIC", "PRESSED")),
            "RENDER_ALERT" to RenderAlert("Not supported", "r1", "INTENT_BLOCKED"),
            "RENDER_EVENT" to RenderEvent("Done", "r1"),
            "RENDER_RECOMMENDATIONS" to RenderRecommendations(
                "Did you mean",
                listOf(
                    ActionRecommendation("Open", target, "OPEN_URL", params),
                    IntentRecommendation("Louder", target, "VOLUME_UP", null, "louder"),
                ),
                requestContext,
                "INTENT_BLOCKED",
            ),
            "RENDER_CONFIRMATION" to RenderConfirmation("Sure?", requestContext, null, ActionConfirmation("Yes", "No", target, "MUTE")),
            "RENDER_CONFIRMATION" to RenderConfirmation(
                "Sure?", requestContext, null, IntentConfirmation("Yes", "No", target, "VOLUME_UP", params, "louder"),
            ),
        )

        // Each payload must encode with the expected type tag under data, and must decode back
        // equal.
        for ((type, payload) in cases) {
            val message = Message(target, payload, from = "c2")
            val json = format.encodeToString(Message.serializer(), message)
            val data = format.parseToJsonElement(json).jsonObject.getValue("data").jsonObject
            assertEquals(type, data.getValue("type").jsonPrimitive.content)
            assertEquals(message, format.decodeFromString(Message.serializer(), json))
        }

        // Operations carry their own type tag, separate from the payload's tag.
        val operationTypes = cases.map { it.second }.filterIsInstance<AgentOperation>().map {
            format.encodeToJsonElement(Operation.serializer(), it.operation).jsonObject.getValue("type")
        }
        assertEquals(listOf("ACTION", "INTENT", "KEY_EVENT").map(::JsonPrimitive), operationTypes)
    }

    @Test
    fun `transport wraps the message for the cloud`() {
        val message = Message("agent:Routine;version:1.0.0", AgentOperation(RequestContext(Identity(), emptyMap(), "r1"), Action("RUN")))
        val transport = format.parseToJsonElement(
            format.encodeToString(MessageServiceTransport.serializer(), message.toTransport(format))
        ).jsonObject
        // The transport holds the whole message under message, with its destination copied to the
        // top level.
        assertEquals("SEND_MESSAGE", transport.getValue("action").jsonPrimitive.content)
        assertEquals(message.destination, transport.getValue("destination").jsonPrimitive.content)
        assertEquals(message, format.decodeFromJsonElement(Message.serializer(), transport.getValue("message")))
    }
}
