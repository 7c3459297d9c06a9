package org.nortador.desktopapp.http.routes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.JobClients.nextJson
import org.nortador.desktopapp.http.routes.JobClients.sendText

/**
 * J33: the browser extension's WebSocket at ws://localhost:3513/ - a signed-in program greets it
 * with the login action, takes each command (action keyCombo with its callback, setContext,
 * logBatch, messageSenderToCloud, setChatContext, setChatMuted, playChatTts) past a bad one, and
 * refuses a second extension while one is connected.
 */
class BrowserExtensionJobTest {

    /**
     * Null when the key is missing or its value is JSON null.
     */
    private fun JsonElement.string(key: String) = jsonObject[key]?.jsonPrimitive?.contentOrNull

    @Test
    fun `the extension's commands reach the program's agents and its key combos are answered`() {
        val program = RunningProgram.start()
        AccountSteps.ensureLoggedIn()

        JobClients.webSocket("/") {
            val greeting = nextJson()
            // The first frame a signed-in program sends is the login action.
            assertEquals("login", greeting.jsonObject["data"]!!.jsonObject["operation"]!!.string("action"))

            // A bad command goes first, so the commands after it show the session survives it; the
            // program only logs it.
            sendText("""{"name":"noSuchCommand","params":{}}""")
            sendText("""{"name":"action","params":{"action":{"action":"keyCombo","params":{"keys":["shift"],"requestId":"j33-k1"}}}}""")
            sendText("""{"name":"action","params":{"action":{"action":"keyCombo","params":{"keys":["shift","noSuchKey"],"requestId":"j33-k2"}}}}""")
            // The two callbacks may come in either order, so they are matched by request id.
            val callbacks = List(2) { nextCallback() }.associateBy { it.string("requestId") }
            assertTrue(callbacks["j33-k1"]!!.jsonObject["status"]!!.jsonPrimitive.boolean)
            assertFalse(callbacks["j33-k2"]!!.jsonObject["status"]!!.jsonPrimitive.boolean)
            // The failure reason names the unknown key.
            assertTrue(callbacks["j33-k2"]!!.string("reason")!!.contains("noSuchKey"))

            sendText("""{"name":"setContext","params":{"setContext":[{"name":"BrowserAgent","version":"2.0.0","context":{"focus":true,"tabs":[
                {"active":true,"agentName":"BrowserAgent","title":"J33 Docs","tabId":1,"version":"2.0.0","url":"https://docs.example/","lastFocused":true},
                {"active":false,"agentName":"BrowserAgent","title":"J33 Mail","tabId":2,"version":"2.0.0","url":"https://mail.example/","lastFocused":false}]}}]}}""")
            sendText("""{"name":"setChatContext","params":{"setChatContext":{"chatSessionId":"j33-chat","isOpen":true}}}""")
            sendText("""{"name":"logBatch","params":{"logBatch":[{"level":"info","message":"j33 log one"},{"level":"error","message":"j33 log two"}]}}""")
            sendText("""{"name":"setChatMuted","params":{"setChatMuted":{"muted":true}}}""")
            sendText("""{"name":"playChatTts","params":{"playChatTts":{"content":"J33 hello class"}}}""")
            sendText("""{"name":"messageSenderToCloud","params":{"messageSenderToCloud":{"destination":"J33Agent","data":{"type":"AGENT_OPERATION",
                "requestContext":{"identity":{},"availableAgents":{},"requestId":"j33-m1"},"operation":{"type":"INTENT","intent":"J33_HELLO"}}}}}""")

            // a second extension is refused while this one is connected
            val refused = runCatching { JobClients.openWebSocket("/") { } }.exceptionOrNull()
            // The refusal of the second connection shows up as a 429 in its exception.
            assertTrue(refused.toString().contains("429"), "second connection: $refused")
            delay(500)
        }

        // setContext and setChatContext end up in one AGENT_CONTEXT_UPDATE, so the last update
        // that carries both is the one to check.
        val contexts = assertNotNull(RunningProgram.await {
            JobClients.received("cloud").map { it.toString() }
                .lastOrNull { "AGENT_CONTEXT_UPDATE" in it && "J33 Mail" in it && "j33-chat" in it }
        })
        // That same update also carries the other tab.
        assertTrue("J33 Docs" in contexts)
        assertNotNull(RunningProgram.await {
            JobClients.received("cloud").firstOrNull { it.toString().let { m -> "SEND_MESSAGE" in m && "j33-m1" in m } }
        })
        assertNotNull(RunningProgram.await {
            // The TTS text is compared without regard to case.
            JobClients.received("tts").firstOrNull { it.string("text").orEmpty().contains("j33 hello class", ignoreCase = true) }
        })
        val output = assertNotNull(RunningProgram.await {
            // The log batch and the muted flag appear only in the program's output.
            program.output.readText().takeIf { "j33 log one" in it && "j33 log two" in it && "\"ChatMuted\"" in it }
        })
        assertTrue("Could not find command with name noSuchCommand" in output)

        // the slot is free again once the extension has gone
        assertNotNull(RunningProgram.await { runCatching { JobClients.webSocket("/") { nextJson() } }.getOrNull() })
    }

    /**
     * Skips every frame that is not a callback, such as context pushes.
     */
    private suspend fun io.ktor.client.plugins.websocket.DefaultClientWebSocketSession.nextCallback(): JsonObject {
        while (true) {
            val message = nextJson().jsonObject
            if ("requestId" in message && "status" in message) return message
        }
    }
}
