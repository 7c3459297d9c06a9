package org.nortador.desktopapp.coresdk.agent.impl

import io.ktor.client.HttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.regionselection.Region

/**
 * J31's rules in the chat agent, with the extension connected and the chat open: what a start,
 * the CHAT key, the toolbar's chat button and a stop send to the browser extension, that a stop
 * sends nothing once it disconnects, and which render types it accepts.
 */
class ChatAgentTest {

    @Test
    fun `an open chat is shown again on open, closed on stop, and a stop of a closed chat sends nothing`() = runBlocking<Unit> {
        val config = StageConfig(1.minutes, Region.USA)
        // Synchronized because sendToBrowser runs on the scope's Default threads while the test
        // reads the list.
        val sent = java.util.Collections.synchronizedList(mutableListOf<String>())
        val sender = object : BrowserSender {
            override val dataFlow = MutableSharedFlow<String>()
            override suspend fun sendToBrowser(content: String) { sent += content }
            override suspend fun sendPendingMessages() = Unit
        }
        val connection = MutableStateFlow(true)
        val connected = object : BrowserConnectionState {
            override val connectionState: StateFlow<Boolean> = connection
        }
        val opened = java.util.Collections.synchronizedList(mutableListOf<Boolean>())
        val scope = CoroutineScope(Dispatchers.Default)
        // NoBrowser throws if the agent tries to open the browser, so every send here must go to
        // the connected extension.
        val agent = ChatAgent(config, sender, NoBrowser, connected, NortadorRestServicesClient(HttpClient(), config, NoTokens),
            NoSpeech, Analytics(opened), scope)
        try {
            // The chat is already open, so start, the CHAT key and the toolbar button each send
            // OPEN_CHAT again.
            agent.setContext(ChatContextPayload("chat-1", isOpen = true))

            agent.handleIntent(IntentImpl(ChatAgent.CHATBOT_INTENT, null, buildJsonObject { put("chatbot_action", "start") }), NoIntentContext)
            agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.CHAT))
            agent.toggleChat() // the toolbar's chat button
            // Sends are asynchronous. Waiting for all three before the stop fixes their order
            // ahead of CLOSE_CHAT.
            withTimeout(10_000) { while (sent.size < 3) delay(50) }
            agent.handleIntent(IntentImpl(ChatAgent.CHATBOT_INTENT, null, buildJsonObject { put("chatbot_action", "stop") }), NoIntentContext)
            val operations = sent.map { Json.parseToJsonElement(it).jsonObject["data"]!!.jsonObject["operation"]!!.jsonObject }
            assertEquals(listOf("OPEN_CHAT", "OPEN_CHAT", "OPEN_CHAT", "CLOSE_CHAT"), operations.map { it["action"]!!.jsonPrimitive.content })
            // The first OPEN_CHAT carries the chat URL from the stage config.
            assertEquals(config.environmentConfig.chatUrl, operations[0]["params"]!!.jsonObject["url"]!!.jsonPrimitive.content)
            // chatOpened is true for each open and false for the stop.
            assertEquals(listOf(true, true, true, false), opened)

            agent.setContext(ChatContextPayload("chat-1", isOpen = false))
            agent.handleIntent(IntentImpl(ChatAgent.CHATBOT_INTENT, null, buildJsonObject { put("chatbot_action", "stop") }), NoIntentContext)
            // A stop with the chat closed sends nothing, so the count stays at 4.
            assertEquals(4, sent.size)

            // A lost connection clears the open flag; a stop while disconnected neither sends nor
            // opens the browser.
            agent.setContext(ChatContextPayload("chat-1", isOpen = true))
            connection.value = false
            // The drop clears _isOpen asynchronously; polls for up to 2 s.
            withTimeout(2_000) { while (agent._isOpen.value) delay(50) }
            // Reports open again after the drop, so the stop below meets an open chat while
            // disconnected.
            agent.setContext(ChatContextPayload("chat-1", isOpen = true))
            agent.handleIntent(IntentImpl(ChatAgent.CHATBOT_INTENT, null, buildJsonObject { put("chatbot_action", "stop") }), NoIntentContext)
            assertEquals(4, sent.size)

            assertFailsWith<IllegalArgumentException> {
                // An unknown responseType is refused with IllegalArgumentException.
                agent.handleAction(ActionImpl(ChatAgent.RENDER_CHAT_ACTION, buildJsonObject { put("responseType", "NOT_A_TYPE") }), NoActionContext)
            }
            assertFailsWith<IllegalArgumentException> {
                // A CHATBOT intent without chatbot_action is refused the same way.
                agent.handleIntent(IntentImpl(ChatAgent.CHATBOT_INTENT, null, buildJsonObject { }), NoIntentContext)
            }
        } finally {
            // Cancels the scope so the agent's collectors do not outlive the test.
            scope.cancel()
        }
    }

    private class Analytics(private val opened: MutableList<Boolean>) : DataPlatformEvents {
        override fun chatMuted(muted: Boolean) = Unit
        override fun chatOpened(isOpen: Boolean) { opened += isOpen }
        override fun dongleSpecs(specs: DeviceSpecs) = Unit
        override fun remoteSpecs(specs: DeviceSpecs) = Unit
    }

    private object NoBrowser : BrowserApplicationService {
        override fun getBrowserApplicationConfig(): BrowserApplicationConfig = error("not used")
        override suspend fun updateBrowserApplicationConfig() = Unit
        override suspend fun openBrowserApplication() { error("the extension is connected") }
        override suspend fun openBrowserApplication(url: String?) { error("the extension is connected") }
    }

    private object NoSpeech : TextToSpeechPlayer {
        override suspend fun play(text: String) = Unit
        override suspend fun interrupt() = Unit
    }

    private object NoTokens : TokenDataDao {
        /**
         * The getters throw, since no step here reads tokens.
         */
        override val tokenData: StateFlow<TokenData> get() = error("not used")
        override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = false
        override fun clearAccessToken() = false
        override fun clear() = false
        override fun get(): TokenData = error("not used")
    }

    private object NoActionContext : ActionContext {
        override val requestId = "request-1"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
    }
}
