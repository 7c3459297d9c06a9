package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * J31: the CHATBOT intent opens the chat in the browser extension (OPEN_CHAT with a paired chat URL,
 * queued until an extension connects), RENDER_CHAT is handed on to it, and a stop closes the open
 * chat (CLOSE_CHAT).
 */
class ChatJobTest {

    @Test
    fun `the chat opens in the extension, even one that connects later, shows what the cloud renders and closes`() {
        SignedInProgram.clientId()
        // no extension connected: the open request waits for one
        SignedInProgram.send(ChatAgent.NAME, "INTENT", ChatAgent.CHATBOT_INTENT, """{"chatbot_action": "start"}""")
        // Gives the program time to take the intent before the extension connects, so OPEN_CHAT
        // must come from the queued request.
        Thread.sleep(2_000)
        ExtensionSocket().use { extension ->
            val open = extension.nextAction("OPEN_CHAT")
            assertNotNull(open, "the extension got no OPEN_CHAT")
            // The URL must carry the "/login/web/ott?code=" path of the paired chat URL.
            assertTrue("/login/web/ott?code=" in open["params"]!!.jsonObject["url"]!!.jsonPrimitive.content, open.toString())
            // Reports the chat open, so the later stop has a chat to close.
            extension.send("""{"name": "setChatContext", "params": {"setChatContext": {"chatSessionId": "chat-1", "isOpen": true}}}""")

            val params = """{"responseType": "TEXT_RESPONSE", "content": "Plants make sugar from light."}"""
            SignedInProgram.send(ChatAgent.NAME, "ACTION", ChatAgent.RENDER_CHAT_ACTION, params)
            val rendered = extension.nextAction(ChatAgent.RENDER_CHAT_ACTION)
            assertEquals("Plants make sugar from light.", rendered?.get("params")?.jsonObject?.get("content")?.jsonPrimitive?.content)

            SignedInProgram.send(ChatAgent.NAME, "INTENT", ChatAgent.CHATBOT_INTENT, """{"chatbot_action": "stop"}""")
            assertNotNull(extension.nextAction("CLOSE_CHAT"), "the extension got no CLOSE_CHAT")
            // Reports the chat closed, leaving it closed for later tests.
            extension.send("""{"name": "setChatContext", "params": {"setChatContext": {"chatSessionId": "chat-1", "isOpen": false}}}""")
        }
    }
}
