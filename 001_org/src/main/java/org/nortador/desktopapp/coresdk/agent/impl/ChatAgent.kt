package org.nortador.desktopapp.coresdk.agent.impl

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.agent.util.requireString
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.buildCloseChatAction
import org.nortador.desktopapp.coresdk.agent.buildOpenChatAction
import org.nortador.desktopapp.coresdk.agent.toOutputMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.chat.ChatContext
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMessageTypes
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer

class ChatAgent(
    private val config: StageConfig,
    internal val sender: BrowserSender,
    private val browserOpener: BrowserApplicationService,
    internal val browserConnectionState: BrowserConnectionState,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val dataPlatformEvents: DataPlatformEvents,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),

    ) : DesktopAppAgent, ChatHandler {

    override val agentName: String = NAME
    override var agentVersion: String = VERSION

    private val _agentContext: MutableStateFlow<JsonObject> = MutableStateFlow(JsonObject(emptyMap()))

    override val agentContext: StateFlow<JsonObject> = _agentContext

    private val _chatKeyCodes = setOf(KeyCode.CHAT)
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _chatKeyCodes

    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(_chatKeyCodes, config)

    internal val _isOpen = MutableStateFlow(false)
    private val isOpen = _isOpen.asStateFlow()

    /*
        * Messages from Core SDK awaiting connection to the browser.
        * */
    internal val pendingMessages = ConcurrentLinkedQueue<Message>()

    /**
     * Starts with zero of its one permit available, so the send loop blocks until a producer calls
     * release after adding to pendingMessages. Producers wrap release in runCatching because
     * releasing beyond one permit throws; extra signals are simply dropped, since one permit is
     * enough to drain the whole queue.
     */
    internal val signalMessageQueue: Semaphore = Semaphore(1, 1)

    internal val json = Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        scope.launch {
            // With the signalMessageQueue being a Semaphore with a single permit, this loop sends
            // queued Messages to the browser in order.
            browserConnectionState.connectionState.collectLatest {
                // A lost browser connection means the chat tab can no longer be shown, so the open
                // flag is cleared; the next open request then goes through the pairing path.
                if (!browserConnectionState.connectionState.value) {
                    _isOpen.update { false }
                }
                while (isActive) {
                    signalMessageQueue.acquire()
                    var sendFailed = false
                    try {
                        while (isActive) {
                            if (!browserConnectionState.connectionState.value) {
                                // Leaving this collection lets the collector run again on the next
                                // connection change; messages still pending stay queued and are
                                // sent once the state turns true.
                                return@collectLatest
                            }
                            // The message is only peeked here and polled after a successful send,
                            // so if sendToBrowser throws, the message stays at the head and is
                            // retried in order on the next signal.
                            val message = pendingMessages.peek() ?: break
                            try {
                                sender.sendToBrowser(json.encodeToString(message))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                sendFailed = true
                                break
                            }
                            pendingMessages.poll()
                        }
                    } finally {
                        // Re-arms the permit when messages remain after a disconnect return, so the
                        // next collection drains them without waiting for a new producer signal;
                        // after a failed send they wait for that signal.
                        if (!sendFailed && pendingMessages.isNotEmpty()) {
                            runCatching { signalMessageQueue.release() }
                        }
                    }
                }
            }
        }
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            // RENDER_CHAT is queued and forwarded to the browser; a TEXT_QUERY response also opens the chat.
            RENDER_CHAT_ACTION -> {
                // valueOf throws IllegalArgumentException for an unknown responseType, and
                // requireString fails when the param is absent, so such actions are neither queued
                // nor forwarded.
                val responseType = ChatMessageTypes.valueOf(action.requireString(RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE))
                val message = Message(
                    destination = "",
                    data = AgentOperation(
                        requestContext = RequestContext(
                            identity = Identity(),
                            availableAgents = emptyMap(),
                            requestId = actionContext.requestId
                        ),
                        operation = org.nortador.agent.model.Action(action.action, action.params)
                    )
                )

                // Opening is done before queuing so that, when a pairing open message is needed,
                // it is queued ahead of the rendered chat message and the browser receives them in
                // that order.
                if (responseType == ChatMessageTypes.TEXT_QUERY) {
                    toggleChat(true)
                }

                pendingMessages.add(message)
                runCatching { signalMessageQueue.release() }
            }

            else -> {
                super.handleAction(action, actionContext)
            }
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            CHATBOT_INTENT -> {
                val action = intent.requireString(CHATBOT_INTENT_PARAM_CHATBOT_ACTION)
                // Any value other than "start" is treated as a close request.
                toggleChat(action == "start")
            }

            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (event.keyCode !in _chatKeyCodes) {
            throw UnableToHandleException("not supported key code: ${event.keyCode.name}")
        }
        when (event.keyAction) {
            KeyEventAction.Up -> {
                // Only key-up events are considered, and the dampener can reject repeated presses
                // of the chat key; the chat key only ever opens, never closes.
                val allowed = keyEventDampener.allow(event.keyCode)
                if (allowed) {
                    toggleChat(true)
                }
            }

            else -> {}
        }
    }

    /**
     * Non-suspending entry point; the open runs on scope, so callers return before any message is
     * queued or sent.
     */
    override fun toggleChat() {
        scope.launch {
            toggleChat(true)
        }
    }

    /**
     * Opens or closes the chat:
     * - closing while connected and open sends a close chat action to the browser;
     * - when connected and open, sends an open chat action with the chat url;
     * - otherwise queues an open chat action with the pairing uri and launches the browser if not connected.
     */

    internal suspend fun toggleChat(open: Boolean) {
        // Close requests are ignored while the chat is not open or the browser is not connected,
        // so a stop intent never queues an open action or launches the browser.
        if (!open && !(isOpen.value && browserConnectionState.connectionState.value)) return
        when {
            !open -> {
                // A close request past the check above: the chat is open and connected, so close
                // the chat tab
                sender.sendToBrowser(json.encodeToString(buildCloseChatAction().toOutputMessage()))
                dataPlatformEvents.chatOpened(false)
            }

            // Reached only for an open request, since close requests that cannot take the close
            // branch above return early.
            browserConnectionState.connectionState.value && isOpen.value -> {
                // If we are already open with a valid connection, then just send open chat tab
                val url = config.environmentConfig.chatUrl
                sender.sendToBrowser(json.encodeToString(buildOpenChatAction(url).toOutputMessage()))
                dataPlatformEvents.chatOpened(true)
            }

            else -> {
                // If we are not open, or we don't have a connection yet, we'll need to enqueue the
                // action for later, and open the browser
                val url = nortadorRestServicesClient.getPairingUri(config.environmentConfig.chatUrl)
                val action = buildOpenChatAction(url)
                val message = Message(
                    destination = "",
                    data = AgentOperation(
                        requestContext = RequestContext(
                            identity = Identity(),
                            availableAgents = mapOf(),
                            requestId = UUID.randomUUID().toString()
                        ),
                        operation = org.nortador.agent.model.Action(action.action, action.params)
                    )
                )
                pendingMessages.add(message)
                runCatching { signalMessageQueue.release() }
                // The queued message is delivered by the send loop once the launched browser
                // connects and connectionState turns true.
                if (!browserConnectionState.connectionState.value) {
                    browserOpener.openBrowserApplication()
                }
                dataPlatformEvents.chatOpened(true)
            }
        }
    }

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        super.handleLongPressEvent(event)
    }

    override fun handleFeedback(feedbackType: FeedbackType) {
    }

    override fun setContext(chatContextPayload: ChatContextPayload) {
        // The context is rebuilt entirely from the payload plus fixed name and version; the cast
        // holds because ChatContext encodes as a JSON object.
        _agentContext.update {
            val chatContext = ChatContext(
                name = NAME,
                version = VERSION,
                chatSessionId = chatContextPayload.chatSessionId,
                isOpen = chatContextPayload.isOpen
            )
            (json.encodeToJsonElement<ChatContext>(chatContext)) as JsonObject
        }

        // The browser's reported state is the source of the open flag that toggleChat relies on to
        // choose between resending open chat and pairing.
        _isOpen.update { chatContextPayload.isOpen }
    }

    override fun setMuted(chatMutedPayload: ChatMutedPayload) {
        scope.launch {
            // Muting only interrupts speech that is playing now; it does not block later playTts
            // calls.
            textToSpeechPlayer.interrupt()
            dataPlatformEvents.chatMuted(chatMutedPayload.muted)
        }
    }

    override fun playTts(chatTtsPayload: ChatTtsPayload) {
        scope.launch {
            textToSpeechPlayer.play(chatTtsPayload.content)
        }
    }

    companion object {
        const val NAME: String = "DesktopChatAgent"
        const val VERSION: String = "1.0.0"

        // Action to render Chat UI/UX
        const val RENDER_CHAT_ACTION: String = "RENDER_CHAT"

        // Intent to request start or stop Chat
        const val CHATBOT_INTENT: String = "CHATBOT"

        // Action requiredParam keys
        const val RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE: String = "responseType"

        // Intent requiredParam keys
        const val CHATBOT_INTENT_PARAM_CHATBOT_ACTION: String = "chatbot_action"
    }
}
