/*
 * Wires a client core on top of the space context service: it builds the routing, render and
 * analytics helpers, then runs the long-lived collectors that keep the service in step with
 * connection state, renders and key events. Helpers that need routing (the render callbacks and
 * the context factory) hold small Router objects that forward into the shared route use case, so
 * all routing goes through one RouterImpl. Nothing runs until initializeBaseCoreClient is called,
 * which launches every collector in the service's coroutine context. Action dispatchers are built
 * on demand from the current client id, localization and available agents.
 */
package org.nortador.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.KeyEvent
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsRcuButtonActivityLogger
import org.nortador.core.analytics.AnalyticsRenderImpressionLogger
import org.nortador.core.analytics.AnalyticsRenderSelectionLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.context.ContextFactoryImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.core.render.Render
import org.nortador.core.render.RenderAgent
import org.nortador.core.render.RenderCallbackBuilder
import org.nortador.core.render.toRenderStream
import org.nortador.core.router.CloudRouterImpl
import org.nortador.core.router.Router
import org.nortador.core.router.RouterImpl
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.usecase.PublishContextUseCase
import org.nortador.core.usecase.PublishTenantsUseCase
import org.nortador.core.usecase.RouteUseCase
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.message.model.MARBuilderV1
import org.slf4j.Logger

/**
 * Property initializers and the init block run top to bottom, so fields used during construction
 * must be declared above their first use. The scope borrows the service's context, so cancelling
 * the service stops every coroutine launched here.
 */
abstract class BaseClientCore(
    final override val clientIdStream: StateFlow<String?>,
    val webAgentRouter: WebAgentRouter?,
    val spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    val foregroundAgents: StateFlow<ForegroundAgents>,
    val keyEventStream: Flow<KeyEvent>,
    val context: StateFlow<LocalizationContext>,
    val log: Logger,
    final override val analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl()
) : ClientCore, CoroutineScope {

    companion object {
        /**
         * Key codes in this set are never sent to button-activity analytics, although they still
         * reach the context service as events.
         */
        val KEY_BUTTONS_THROTTLED = setOf("MIC")
    }

    /**
     * A getter with no backing field, so each read goes to the service; the helpers built below
     * capture whatever value it returns while the object is being built.
     */
    private val format: Json
        get() = spaceContextService.format

    private val renderCallbackBuilder = RenderCallbackBuilder(
        router = object : Router {
            // routeAgentOperation is declared further down; it is read only when route runs, not
            // while this object is built.
            override suspend fun route(message: Message) {
                routeAgentOperation.route(message)
            }
        },
        analyticsSelectionLogger = AnalyticsRenderSelectionLogger(analyticsLogger)
    )

    internal val renderAgent = RenderAgent(format, renderCallbackBuilder)

    private val analyticsInvokeAgentLogger =
        AnalyticsInvokeAgentLogger(analyticsLogger)

    internal val analyticsRenderImpressionLogger =
        AnalyticsRenderImpressionLogger(analyticsLogger)

    internal val analyticsRcuButtonActivityLogger =
        AnalyticsRcuButtonActivityLogger(analyticsLogger)

    private val _latestRoutedMessage = MutableStateFlow<Message?>(null)
    override val latestRoutedMessage: StateFlow<Message?> = _latestRoutedMessage.asStateFlow()

    /**
     * The check on this works during construction because the runtime class is already the
     * subclass. For a primary client with local agents {A, B} the set becomes {A, B, render
     * agent}. The initial value is computed at once, so readers see the render agent before the
     * first mapped emission. Other clients pass localAgents through unchanged.
     */
    val allAgents: StateFlow<Set<AgentRecord>> = when (this) {
        // The primary client also exposes the render agent, shared eagerly
        is PrimaryClientCore -> localAgents
            .map { agents -> agents + renderAgent.asRecord() }
            .stateIn(
                spaceContextService,
                SharingStarted.Eagerly,
                initialValue = localAgents.value + renderAgent.asRecord()
            )

        else -> localAgents
    }

    /**
     * Both publishing use cases read the same allAgents flow, so a primary client also publishes
     * the render agent.
     */
    val publishContext = PublishContextUseCase(
        spaceContextService = spaceContextService,
        webAgentRouter = webAgentRouter,
        localAgents = allAgents,
        format = format,
        log = log
    )

    val publishTenants = PublishTenantsUseCase(
        spaceContextService = spaceContextService,
        localAgents = allAgents,
        foregroundAgents = foregroundAgents,
        context = context,
        log = log
    )

    /**
     * Same forwarding pattern as the render callbacks: dispatchers made by this factory route back
     * through routeAgentOperation.
     */
    private val contextFactory = ContextFactoryImpl(object : Router {
        override suspend fun route(message: Message) {
            routeAgentOperation.route(message)
        }
    }, format, log)

    /**
     * RouterImpl receives the mutable flow behind latestRoutedMessage, so latestRoutedMessage
     * exposes whatever RouterImpl writes to it.
     */
    private val routeAgentOperation: RouteUseCase = RouteUseCase(
        spaceContextService = spaceContextService,
        router = RouterImpl(
            clientIdStream = clientIdStream,
            cloudRouter = CloudRouterImpl(spaceContextService, log),
            allAgents = allAgents,
            webAgentRouter = webAgentRouter,
            contextFactory = contextFactory,
            logger = log,
            analyticsLogger = analyticsInvokeAgentLogger,
            latestRoutedMessage = _latestRoutedMessage
        ),
        log = log
    )

    /**
     * This block comes after routeAgentOperation is declared; moved above it, webAgentRouter would
     * receive an uninitialized field.
     */
    init {
        log.warn("Init base client core")
        webAgentRouter?.init(routeAgentOperation, format)
    }

    /**
     * WhileSubscribed starts the merged upstream on the first subscriber and stops it after the
     * last one leaves. With replay 0, renders emitted while nobody collects are lost, and late
     * subscribers get no earlier value. shareIn uses coroutineContext, which is a getter and so is
     * usable here even though it is declared below.
     */
    override val renderStream: SharedFlow<Render> = merge(
        spaceContextService.messageStream.toRenderStream(renderCallbackBuilder),
        renderAgent.renderStream
    ).shareIn(this, SharingStarted.WhileSubscribed(), replay = 0)

    override val coroutineContext: CoroutineContext
        get() = spaceContextService.coroutineContext

    /**
     * Each call launches a fresh set of collectors in the service's scope. Every later launch
     * depends on that scope.
     */
    fun initializeBaseCoreClient() {
        launch {
            log.warn("routeAgentOperation")
            routeAgentOperation.routeAgentOperations()
        }.invokeOnCompletion { log.warn("No longer routing agent operations") }

        // Publishes tenants and context while connected to a space; a change of space restarts it.
        launch {
            // collectLatest cancels an unfinished publish as soon as a different connected-space
            // value arrives.
            ConnectedSpaceFlow(connectionState, this@BaseClientCore)
                .distinctUntilChanged()
                .collectLatest(PublishLatestState(this@BaseClientCore)::invoke)
        }

        // Send an update to the context service when there is a connection state change
        launch {
            // distinctUntilChanged keeps repeated states that map to the same demo context from
            // causing repeated set or clear calls.
            connectionState
                .map { state -> spaceContextService.getDemoContext(state) }
                .distinctUntilChanged()
                .collectLatest { demoContext ->
                    log.warn("Error at client core: clearCloudAgentRaw $demoContext")
                    // A null demo context clears any context set earlier, rather than leaving it
                    // in place.
                    if (demoContext != null) {
                        spaceContextService.setDemoContext(demoContext)
                    } else {
                        spaceContextService.clearDemoContext()
                    }
                }
        }

        launch {
            // Refreshes the cache that getActionDispatcherForLocalDevice reads. collectLatest
            // drops an unfinished refresh when a newer state arrives.
            connectionState
                .collectLatest { state -> spaceContextService.setLocalCachedAvailableAgents(state) }
        }

        launch {
            // Besides forwarding renders, this collector counts as a subscriber, which keeps
            // renderStream's shared upstream running.
            renderStream.collect { render ->
                log.warn("Error at client core: renderStream collect render $render")
                spaceContextService.setRenderData(render)
            }
        }

        // Every distinct, non-empty key event with a handled action is forwarded to the context
        // service without throttling; throttling applies only to the analytics path below.
        launch {
            // distinctUntilChanged uses equality on the whole event, so a second identical event
            // in a row is dropped here, for example a repeated key-down of the same key.
            keyEventStream
                .distinctUntilChanged()
                .filter { event -> event.keyCode.isNotEmpty() }
                .collect { event ->
                    log.debug("Received key event: $event")
                    // Actions other than down, up or long press are skipped.
                    val signal = when (event.keyAction) {
                        // The keyAction string is compared with each action's internal name to
                        // pick the signal.
                        KeyEvent.Action.KEY_DOWN.internalName -> SpaceContextEvent.SPACE_CONTEXT_RCU_KEY_DOWN_V1
                        KeyEvent.Action.KEY_UP.internalName -> SpaceContextEvent.SPACE_CONTEXT_RCU_KEY_UP_V1
                        KeyEvent.Action.LONG_PRESS.internalName -> SpaceContextEvent.SPACE_CONTEXT_RCU_KEY_LONG_PRESS_V1
                        else -> return@collect
                    }
                    // Each forwarded event carries the key code and the action string unchanged,
                    // with signal version 1.
                    spaceContextService.sendEvent(
                        object : SpaceContextEvent {
                            override val signalName = signal
                            override val payload = object : KeyEventPayload {
                                override val key = event.keyCode
                                override val action = event.keyAction
                            }
                            override val signalVersion = 1L
                        }
                    )
                }
        }

        // Analytics path: conflate means that while the collector is busy, only the newest pending
        // event is kept. Because transform suspends for 100 ms, three key-downs arriving within
        // that window log the first and the third; the second is overwritten.
        launch {
            // Track latest event only
            keyEventStream
                .distinctUntilChanged()
                .filter { event -> event.keyCode.isNotEmpty() }
                .conflate()
                .transform {
                    // Only key-downs are logged; key-ups, long presses and throttled keys are
                    // consumed without emitting.
                    if (it.keyAction == KeyEvent.Action.KEY_DOWN.internalName && it.keyCode !in KEY_BUTTONS_THROTTLED) {
                        // Wait 100 millis before emitting
                        delay(100)
                        emit(it)
                    }
                }
                .collect { event ->
                    log.debug("Throttled key event to spaceContextService: $event")
                    // Client id and version are read from the service when each event is logged,
                    // not when collection starts.
                    analyticsRcuButtonActivityLogger.logRcuButtonActivity(
                        key = event.keyCode,
                        clientId = spaceContextService.clientId,
                        clientVersion = spaceContextService.clientVersion
                    )
                }
        }

        // If the service's context holds no Job, no completion handler is registered.
        coroutineContext[Job]?.invokeOnCompletion {
            log.warn("Client core destroyed")
        }
    }

    /**
     * Reads the service's current available agents.
     */
    override suspend fun getActionDispatcher(requestId: String): ActionDispatcher? =
        getActionDispatcher(requestId, false)

    /**
     * Reads the cache kept up to date by the connection-state collector above.
     */
    override suspend fun getActionDispatcherForLocalDevice(requestId: String): ActionDispatcher? =
        getActionDispatcher(requestId, true)

    /**
     * Uses the locally cached available agents when [useCachedLocalAgents] is set.
     */
    private suspend fun getActionDispatcher(
        requestId: String,
        useCachedLocalAgents: Boolean
    ): ActionDispatcher {
        // The flag only chooses which service call supplies the agent list; the rest of the
        // request is built the same way.
        val availableAgents = if (useCachedLocalAgents) {
            spaceContextService.getLocalCachedAvailableAgents()
        } else {
            spaceContextService.getAvailableAgents()
        }
        // Locale and timezone are read from the current localization value at call time.
        val identity = clientIdStream.value?.let {
            Identity(
                locale = context.value.locale,
                timezone = context.value.timezone,
                clientId = it,
                message = MARBuilderV1.client(it),
                groups = emptyList()
            )
        } ?: run {
            // Without a client id the request still proceeds, using a default Identity.
            log.warn("Dispatching action without a client identifier in clientIdStream!")
            Identity()
        }
        val requestContext = RequestContext(
            identity = identity,
            availableAgents = availableAgents,
            requestId = requestId
        )
        // The dispatcher comes from contextFactory, so the actions it routes go back through
        // routeAgentOperation.
        return contextFactory.createActionDispatcher(requestContext)
    }

    /**
     * Connection lifecycle is delegated entirely to the service; connection-state changes then
     * drive the collectors started in initializeBaseCoreClient.
     */
    override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit) {
        spaceContextService.connect(requestBuilder)
    }

    override suspend fun disconnect() {
        spaceContextService.disconnect()
    }
}
