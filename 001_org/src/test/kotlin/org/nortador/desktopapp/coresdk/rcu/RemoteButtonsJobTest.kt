package org.nortador.desktopapp.coresdk.rcu

import java.awt.Robot
import java.awt.event.KeyEvent as AwtKeyEvent
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J19: remote buttons pressed on the stand-in remote go through KeyEventProcessor to the focused
 * agent (the browser agent, focused by the extension's setContext) or else to the user gestures
 * agent, which presses the key on the X display.
 */
// The hook test (a java.awt.Robot in this JVM) runs last: a WebSocket opened after it was refused.
@TestMethodOrder(MethodOrderer.MethodName::class)
class RemoteButtonsJobTest {

    /**
     * MethodName order runs this test first, because "a" sorts before "the". Keep the names so.
     */
    @Test
    fun `a pad button goes to the focused browser agent, else it is pressed as a key`() {
        RemoteJobs.start()
        val extension = RemoteJobs.Extension()
        try {
            extension.setContext(focus = true)
            // The context is applied when the program reads the frame: press until the key arrives.
            val keyEvent = RunningProgram.await(20_000) {
                RemoteJobs.click("UP")
                // Each attempt waits up to one second. Messages other than KEY_EVENT are dropped.
                extension.messages.poll(1, TimeUnit.SECONDS)?.takeIf { "KEY_EVENT" in it }
            }
            assertNotNull(keyEvent, "the focused browser agent got no key event")
            // The frame is matched as raw JSON text without spaces.
            assertTrue("\"keyCode\":\"UP\"" in keyEvent && "\"keyAction\":\"PRESSED\"" in keyEvent, keyEvent)
            RemoteJobs.click("DOWN")
            assertTrue(RunningProgram.await(10_000) { extension.messages.poll(1, TimeUnit.SECONDS)?.takeIf { "\"DOWN\"" in it } } != null)

            // Once unfocused, pad keys fall through to the user gestures agent.
            extension.setContext(focus = false)
            // The unfocus is applied only when the program reads the frame. So LEFT is clicked
            // again until a new VK_LEFT (37) line shows within three seconds.
            val left = RunningProgram.await(20_000) {
                val before = RemoteJobs.outputCount("Pressing key codes: [37]")
                RemoteJobs.click("LEFT")
                RunningProgram.await(3_000) { (RemoteJobs.outputCount("Pressing key codes: [37]") > before).takeIf { it } }
            }
            assertNotNull(left, "LEFT was not pressed as the left arrow key")
            // BACK is pressed as VK_ESCAPE, 27.
            val escapes = RemoteJobs.outputCount("Pressing key codes: [27]")
            RemoteJobs.click("BACK")
            assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("Pressing key codes: [27]") > escapes).takeIf { it } })
        } finally {
            // Unfocusing and closing in finally keeps a failed test from leaving the browser agent
            // focused for later tests.
            extension.close()
        }
    }

    @Test
    fun `the keyboard hook's Ctrl+Shift+Alt with a key is the remote button the product's mapper gives it`() {
        RemoteJobs.start()
        val robot = Robot()
        fun hook(key: Int) {
            val keys = listOf(AwtKeyEvent.VK_CONTROL, AwtKeyEvent.VK_SHIFT, AwtKeyEvent.VK_ALT, key)
            // Modifiers first, then the key, with 30 ms gaps. Release runs in reverse order.
            keys.forEach { robot.keyPress(it); robot.delay(30) }
            keys.asReversed().forEach { robot.keyRelease(it); robot.delay(30) }
        }
        // the Solo mapper (the default product type): [ is LEFT, R is BACK
        val left = RemoteJobs.outputCount("Pressing key codes: [37]")
        hook(AwtKeyEvent.VK_OPEN_BRACKET)
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("Pressing key codes: [37]") > left).takeIf { it } }, "the hook's LEFT was not pressed")
        val escapes = RemoteJobs.outputCount("Pressing key codes: [27]")
        hook(AwtKeyEvent.VK_R)
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("Pressing key codes: [27]") > escapes).takeIf { it } }, "the hook's BACK was not pressed")
    }
}

/**
 * What the remote and routine job tests (J19-J23) share: the running program with its remote
 * opened (signed in with AccountSteps), button presses, cloud messages and the program's output.
 */
internal object RemoteJobs {
    /**
     * Replies may carry fields these tests never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Starts the shared program and waits until it has opened the stand-in remote. */
    fun start() {
        RunningProgram.start()
        assertNotNull(
            RunningProgram.await(120_000) { (RunningProgram.request("POST", "${RunningProgram.DEVICES}/remote/release").first == 200).takeIf { it } },
            "the program did not open the stand-in remote",
        )
    }

    fun click(button: String) =
        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.DEVICES}/remote/click?button=$button").first)

    /**
     * Counts every match in the whole output, overlaps included: "aa" is found twice in "aaa".
     */
    fun outputCount(text: String): Int = RunningProgram.output.readText().windowed(text.length).count { it == text }

    /** Sends an agent operation to the program's local agent [agent] through the cloud stand-in; answers its request id. */
    fun sendToAgent(agent: String, operation: String): String {
        val (status, body) = RunningProgram.request(
            "POST", "${RunningProgram.CONTROL}/cloud/messages",
            """{"destination": "$agent", "data": {"type": "AGENT_OPERATION", "operation": $operation}}""",
        )
        assertEquals(200, status, body)
        // The reply is an array. The request id is read from its first element's
        // data.requestContext.
        return json.parseToJsonElement(body).jsonArray.first().jsonObject["data"]!!.jsonObject["requestContext"]!!
            .jsonObject["requestId"]!!.jsonPrimitive.content
    }

    /**
     * params and the other strings are pasted into the JSON as they are, so callers must pass
     * valid JSON text.
     */
    fun intent(agent: String, intent: String, params: String = "{}") =
        sendToAgent(agent, """{"type": "INTENT", "intent": "$intent", "params": $params}""")

    fun action(agent: String, action: String, params: String) =
        sendToAgent(agent, """{"type": "ACTION", "action": "$action", "params": $params}""")

    /** What the stand-in hosts received under [kind] (feedback, cloud, ...). */
    fun received(kind: String): List<JsonObject> =
        (json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/$kind").second) as JsonArray)
            .map { it.jsonObject }

    /** The browser extension's WebSocket to the local server. */
    class Extension {
        val messages = LinkedBlockingQueue<String>()
        // held for the socket's life: an unreachable client closes its connections
        private val client = HttpClient.newHttpClient()
        /**
         * Retried until the local server accepts the socket.
         */
        private val socket: WebSocket = assertNotNull(RunningProgram.await { runCatching { connect() }.getOrNull() }, "no WebSocket to the local server")

        private fun connect(): WebSocket = client.newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:3513/"), object : WebSocket.Listener {
                private val text = StringBuilder()
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    text.append(data)
                    // A message can come in fragments. They are joined until the last one, then
                    // queued whole.
                    if (last) messages += text.toString().also { text.clear() }
                    // The Java WebSocket delivers nothing more until another message is requested.
                    webSocket.request(1)
                    // Returning null lets the data be reclaimed at once; it has already been
                    // copied into text.
                    return null
                }
            }).get(10, TimeUnit.SECONDS)

        fun setContext(focus: Boolean) {
            // One active, last-focused tab that handles scroll itself.
            val tab = """{"active": true, "agentName": "Docs", "title": "Docs", "tabId": 1, "version": "1.0.0", "url": "https://example.org", "lastFocused": true, "handleScroll": true}"""
            socket.sendText(
                """{"name": "setContext", "params": {"setContext": [{"name": "BrowserAgent", "version": "2.0.0", "context": {"focus": $focus, "tabs": [$tab]}}]}}""",
                true,
            ).get(10, TimeUnit.SECONDS)
        }

        fun close() {
            // A failed unfocus is ignored, so the close frame is still sent.
            runCatching { setContext(focus = false) }
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
        }
    }
}
