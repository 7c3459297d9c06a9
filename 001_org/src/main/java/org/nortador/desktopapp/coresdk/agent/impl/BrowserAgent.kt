/*
 * Connects the desktop app to the browser extension, here called CE. Intents and actions from the
 * router go to matching message handlers, or are passed along the chain. Cloud messages, key
 * presses and internal actions are encoded with `format` and pushed to the browser through
 * `BrowserSender`. In the other direction, browser context arrives through `publishContext`, which
 * sets the shared `browserContext` read by intent and key handling. That context also toggles
 * input transcription mode, which decides whether final transcriptions are sent to the browser as
 * transcribe actions.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.awt.event.KeyEvent as AwtKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import mu.KotlinLogging
import mu.withLoggingContext
import net.logstash.logback.marker.Markers
import org.nortador.agent.Action
import org.nortador.agent.Intent
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.Message
import org.nortador.core.webagentrouter.ActionChain
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserInternalContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.buildTranscribeAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.activeTab
import org.nortador.desktopapp.coresdk.agent.toOutputMessage
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.findIntentHandler
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent
import kotlin.properties.Delegates

class BrowserAgent(
    private val sender: BrowserSender,
    private val deviceDataDao: DeviceDataDao,
    private val browserConnectionState: BrowserConnectionState,
    private val messageHandlers: Set<MessageHandler>,
    private val processedOperations: ProcessedOperations,
    private val config: StageConfig,
    private val nortadorServicesClient: NortadorRestServicesClient,
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    private val observeTranscriptionModeUseCase: Lazy<ObserveTranscriptionModeUseCase>,
    private val observeTranscriptionRenderUseCase: Lazy<ObserveTranscriptionRenderUseCase>,
    private val keyboardService: KeyboardService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : WebAgentRouter(), DesktopAppAgent, InternalBrowserAgent {
    companion object {
        /**
         * Serves both as `agentName` and as the key `publishContext` uses to pick this agent's
         * entry out of the context list.
         */
        val NAME = BrowserAgent::class.simpleName!!
    }

    private val logger = KotlinLogging.logger {}

    private val _webAgentRouterContext = MutableStateFlow<String?>(null)
    /**
     * Holds null until the first `publishContext`, then the JSON of the whole filtered context
     * list.
     */
    override val webAgentRouterContext: StateFlow<String?> = _webAgentRouterContext

    override val agentName = NAME
    /**
     * Starts from the stored device data; the observer persists a new version only when it
     * differs, so assigning the current value writes nothing.
     */
    override var agentVersion by Delegates.observable(deviceDataDao.get().browserAgentVersion) { _, old, new ->
        if (new != old)
            deviceDataDao.updateVersion(new)
    }

    /**
     * Null until a context entry named `NAME` arrives, and set back to null if a later list has no
     * such entry.
     */
    var browserContext : BrowserContext? = null

    /**
     * Handlers listed here refuse to run without a real context; any other handler receives
     * `emptyBrowserContext` when none is known.
     */
    private val messageHandlerTypesWhichUsesContext = listOf(
        CloseTabsIntentHandler::class,
        NavigateTabIntentHandler::class,
        ScrollIntentHandler::class
    )

    private val emptyBrowserContext = BrowserContext(
        "",
        "",
        BrowserInternalContext(
            false,
            false,
            listOf()
        )
    )

    private val keyCodesScroll = setOf(
        KeyCode.UP,
        KeyCode.DOWN,
    )

    private val keyCodesSelect = setOf(
        KeyCode.SELECT,
    )

    /**
     * Six codes in all: UP, DOWN and SELECT may be handled locally, while LEFT, RIGHT and BACK are
     * always forwarded to the browser by `handleKeyEvent`.
     */
    private val _keyCodesManaged = keyCodesScroll + keyCodesSelect + setOf(
        KeyCode.LEFT,
        KeyCode.RIGHT,
        KeyCode.BACK,
    )

    override val managedShortPressKeyCodes get() = _keyCodesManaged

    init {
        // The lazy use cases are first resolved inside this coroutine, not during construction.
        // `collectLatest` cancels a still-running handler when a newer transcription arrives.
        // Transcriptions outside input mode are only logged, and the call relies on the declared
        // default for `forceSend`.
        scope.launch {
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription.collectLatest { unprocessedTranscriptionText ->
                logger.debug { "Received final unprocessed transcription: $unprocessedTranscriptionText" }
                if (observeTranscriptionModeUseCase.value.isInInputTranscriptionMode()) {
                    logger.debug { "sending input transcribe: $unprocessedTranscriptionText" }
                    this@BrowserAgent.handleInternalAction(buildTranscribeAction(unprocessedTranscriptionText.text))
                }
            }
        }
    }

    override suspend fun onIntent(intent: Intent, intentChain: IntentChain) {
        messageHandlers.findIntentHandler(intent.intent)?.let { intentHandler ->
            val browserContext = browserContext
            // Uses the local copy taken above, so the null check and the value handed to the
            // handler stay the same even if `publishContext` swaps the property meanwhile.
            // Returning here skips `processedOperations.record`.
            if (intentHandler::class in messageHandlerTypesWhichUsesContext && browserContext == null) {
                intentChain.renderError(Strings.BROWSER_AGENT_ERROR_UNAVAILABLE)
                return
            }
            // A failing handler is counted in metrics and its original exception is rethrown. A
            // failure while recording the metric is swallowed, so it cannot hide that exception.
            // The operation is not recorded in this case.
            runCatching {
                intentHandler.handleIntent(intent, intentChain, browserContext ?: emptyBrowserContext)
            }.onFailure {
                runCatching {
                    Metric.instance().recordAgentCounter(MetricName.AGENT_ERROR_INTENT, agentName, agentVersion)
                }
                throw it
            }
        } ?: run {
            intentChain.proceed()
        }
        processedOperations.record(this, intentChain.requestId)
    }

    override suspend fun onAction(action: Action, actionChain: ActionChain) {
        // A matching URL is replaced with a pairing URI and dispatched instead of passed on. This
        // branch neither calls `proceed` nor records the operation.
        if (isTeacherPortalOpenUrlAction(action)) {
            // The predicate has already read `url` as a primitive with this prefix, so the
            // non-null assertions hold on this path.
            val pairingUri = nortadorServicesClient.getPairingUri(action.params!!["url"]!!.jsonPrimitive.content)
            actionChain.dispatchAction(buildOpenUrlAction(pairingUri))
        } else {
            actionChain.proceed()
            processedOperations.record(this, actionChain.requestId)
        }
    }

    /**
     * True only when the action name is exactly `OPEN_URL` and its `url` starts with the
     * configured portal base. Missing params or url yield null, and the `== true` comparison turns
     * that into false.
     */
    private fun isTeacherPortalOpenUrlAction(action: Action) =
        action.action == "OPEN_URL" &&
                action.params?.get("url")?.jsonPrimitive?.content?.startsWith(config.environmentConfig.teacherPortalBaseUrl) == true

    override suspend fun receive(message: Message) {
        // Both branches encode and send the same way. A known device id only adds an MDC entry, so
        // these log lines carry the device id.
        val deviceId = deviceDataDao.get().deviceId
        if (deviceId == null) {
            val contentForCE = format.encodeToString(message)
            logger.info(
                Markers.appendRaw("messageToCE", contentForCE),
                "Message to CE from cloud: $contentForCE"
            )
            sender.sendToBrowser(contentForCE)
        } else {
            withLoggingContext(deviceIdMDCKey to deviceId) {
                val contentForCE = format.encodeToString(message)
                logger.info(
                    Markers.appendRaw("messageToCE", contentForCE),
                    "Message to CE from cloud: $contentForCE"
                )
                sender.sendToBrowser(contentForCE)
            }
        }
    }

    override fun publishContext(deserializedContext: List<BrowserContext>) {
        // The order matters: the serialized list is published first, then `browserContext` is
        // replaced, then `handleInputFocus` reads that new value.
        val serializedContext = processAndSerializeContext(deserializedContext)
        _webAgentRouterContext.update { serializedContext }
        browserContext = deserializedContext.firstOrNull { it.name == NAME}
        handleInputFocus()
    }

    private fun processAndSerializeContext(deserializedContext: List<BrowserContext>): String {
        // Keeps every entry, including other agents, but replaces each entry's tabs with
        // `cloudTabs()` before encoding with the default `Json` instance.
        val filteredContext = deserializedContext.map { browserContext ->
            browserContext.copy(
                context = browserContext.context.copy(
                    tabs = browserContext.context.cloudTabs()
                )
            )
        }
        return Json.encodeToString(filteredContext)
    }

    private fun handleInputFocus() {
        // Returns when there is no context; otherwise the mode update runs asynchronously on
        // `scope`.
        val inputFocused = browserContext?.context?.inputFocused ?: return
        scope.launch {
            try {
                logger.trace { "inputFocused: $inputFocused" }
                // A render event is published only when the use case returns true. True shows the
                // active message for a focused input and the end message for an unfocused one.
                if (observeTranscriptionModeUseCase.value.setInputTranscriptionMode(inputFocused)) {
                    val textKey = when (inputFocused) {
                        true -> Strings.WEB_TRANSCRIPTION_MODE_ACTIVE
                        false -> Strings.WEB_TRANSCRIPTION_MODE_END
                    }
                    val renderEvent = TranscriptionModeRenderEvent(richText {
                        t(textKey)
                    })
                    observeTranscriptionRenderUseCase.value.publishEvent(renderEvent)
                }
            } catch (e: Throwable) {
                // Catches every throwable, so a failed update is logged and does not cancel the
                // shared scope.
                logger.error(e) { "Error updating input transcription: ${e.message}" }
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only key-down events are acted on; all other key actions are ignored.
        if (event.keyAction == KeyEventAction.Down) {
            logger.info { "Received key event with code: ${event.keyCode}" }

            // With no context, `activeTab` is null, so scroll and select keys fall back to local
            // handling.
            val activeTab = browserContext?.context?.let { it.activeTab }

            // For example, DOWN with `handleScroll` false or null calls `scrollDown` locally. With
            // `handleScroll` true, the key reaches the final branch and is forwarded to the
            // browser.
            if (event.keyCode in keyCodesScroll && activeTab?.handleScroll != true) {
                when (event.keyCode) {
                    KeyCode.UP -> keyboardService.scrollUp()
                    KeyCode.DOWN -> keyboardService.scrollDown()
                    else -> { /* no-op */ }
                }
            } else if (event.keyCode in keyCodesSelect && activeTab?.handleSelect != true) {
                when (event.keyCode) {
                    // SELECT becomes a space-bar key press unless the active tab handles selection
                    // itself.
                    KeyCode.SELECT -> keyboardService.processCodes(listOf(AwtKeyEvent.VK_SPACE))
                    else -> { /* no-op */ }
                }
            } else {
                // Reached by LEFT, RIGHT, BACK, any other code, and scroll or select keys that the
                // active tab handles itself.
                val msg = event.toCoreModelKeyEvent().toOutputMessage()
                sender.sendToBrowser(format.encodeToString(msg))
            }
        }
    }

    override suspend fun handleInternalAction(action: org.nortador.agent.model.Action, forceSend: Boolean) {
        // When CE is not connected the action is dropped silently unless `forceSend` is true;
        // nothing is queued for later.
        if (!browserConnectionState.connectionState.value && !forceSend) {
            logger.debug { "Not sending action ${action.action} as CE is not connected" }
            return
        }
        val msg = action.toOutputMessage()
        sender.sendToBrowser(format.encodeToString(msg))
    }

    /**
     * Decodes the JSON text into a `Message` and passes it to `send`; malformed input throws from
     * the decoder before anything is sent.
     */
    override suspend fun sendMessageToCloud(message: String) = send(format.decodeFromString<Message>(message))
}
