package org.nortador.desktopapp.http.commands

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import mu.KotlinLogging
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.action.processWithCallback
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler

/** The rules the extension's commands (J33) rest on: routing by name, the action command, the callbacks. */
class WebSocketCommandsTest {

    /**
     * Keeps every params object it is handed, in order, so a test can check exactly what the
     * locator passed on.
     */
    private class Recording(private val name: String) : CommandHandler {
        val received = mutableListOf<JsonObject>()
        override suspend fun handle(params: JsonObject) { received += params }
        override fun name() = name
    }

    private class Sent : BrowserSender {
        val messages = mutableListOf<String>()
        /**
         * Never emits; the tests only read what sendToBrowser collected.
         */
        override val dataFlow: SharedFlow<String> = MutableSharedFlow()
        override suspend fun sendToBrowser(content: String) { messages += content }
        override suspend fun sendPendingMessages() {}
    }

    private fun message(text: String) = Json.decodeFromString(InputMessage.serializer(), text)

    @Test
    fun `a message goes to the handler of its name with its params, an action to the handler of its action`() = runBlocking {
        val keyCombo = Recording("keyCombo")
        val setContext = Recording("setContext")
        // The action handlers sit inside BaseAction, which the locator reaches under the name
        // "action"; setContext is looked up by its own name.
        val locator = WebSocketCommandLocator(listOf(BaseAction(listOf(keyCombo)), setContext))

        locator.execute(message("""{"name":"setContext","params":{"setContext":[{"name":"BrowserAgent"}]}}"""))
        locator.execute(message("""{"name":"action","params":{"action":{"action":"keyCombo","params":{"keys":["ctrl","t"]}}}}"""))

        // A plain command gets its whole params object, still keyed by its own name.
        assertEquals(listOf("setContext"), setContext.received.single().keys.toList())
        // An action handler gets only the inner params, unwrapped from both the "action" and its
        // action name.
        assertEquals("""{"keys":["ctrl","t"]}""", keyCombo.received.single().toString())
    }

    @Test
    fun `unknown names, unknown actions and an action without params are refused`() = runBlocking {
        val locator = WebSocketCommandLocator(listOf(BaseAction(listOf(Recording("keyCombo")))))

        assertFailsWith<UnableToHandleException> { locator.execute(message("""{"name":"noSuchCommand","params":{}}""")) }
        assertFailsWith<UnableToHandleException> {
            locator.execute(message("""{"name":"action","params":{"action":{"action":"noSuchAction","params":{}}}}"""))
        }
        // An action without params fails with NullPointerException, not UnableToHandleException.
        assertFailsWith<NullPointerException> { locator.execute(message("""{"name":"action","params":{"action":{"action":"keyCombo"}}}""")) }
        Unit
    }

    @Test
    fun `a callback tells the outcome and the reason of a failure, and none is sent without a request id`() = runBlocking {
        val sender = Sent()
        val logger = KotlinLogging.logger {}
        // The exception from each block is not rethrown, so all three calls run in turn.
        processWithCallback("ok-1", sender, Json, logger) {}
        processWithCallback("bad-1", sender, Json, logger) { throw IllegalArgumentException("Unknown key name: nokey") }
        // With no request id nothing is sent, even when the block fails.
        processWithCallback(null, sender, Json, logger) { throw IllegalStateException("not reported") }

        // Callbacks come out in call order; a success has no reason, and a failure's reason is the
        // exception message.
        assertEquals(
            listOf(CallbackResponse("ok-1", true, null), CallbackResponse("bad-1", false, "Unknown key name: nokey")),
            sender.messages.map { Json.decodeFromString(CallbackResponse.serializer(), it) }
        )
    }

    @Test
    fun `a disambiguation goes to the handler of its type with its request id and elements`() = runBlocking {
        val handled = mutableListOf<Pair<String, JsonArray>>()
        val bookmarks = object : DisambiguationFromCEHandler {
            override val type = "bookmarks"
            override suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray) { handled += requestId to elements }
        }
        val handler = DisambiguationHandler(listOf(bookmarks))
        val elements = """[{"title":"Math","url":"https://math.example/"},{"title":"Art","url":"https://art.example/"}]"""

        handler.handle(Json.parseToJsonElement("""{"requestId":"r1","type":"bookmarks","elements":$elements}""").jsonObject)
        assertEquals(listOf("r1" to Json.parseToJsonElement(elements)), handled)

        val refused = assertFailsWith<UnableToHandleException> {
            handler.handle(Json.parseToJsonElement("""{"requestId":"r2","type":"tabs","elements":[]}""").jsonObject)
        }
        // The refusal names the type that had no handler.
        assertTrue("tabs" in refused.message!!)
    }
}
