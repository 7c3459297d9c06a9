package org.nortador.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.CloudClientImpl
import org.nortador.core.cloudclient.OkhttpWebSocketSessionFactory
import org.nortador.core.cloudclient.WebSocketSessionFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextServiceImpl
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Factory for client cores; each call builds its own cloud client and coroutine scope, so two
 * cores never share a connection or scope.
 */
object Nortador {

    /**
     * ignoreUnknownKeys lets newer server payloads with extra fields still decode; encodeDefaults
     * sends default-valued fields instead of omitting them.
     */
    private val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A default argument is evaluated per call, so every core built without an explicit factory
     * gets a fresh OkHttp session factory logging under the CloudClientImpl logger.
     */
    private fun sessionFactory(log: Logger = LoggerFactory.getLogger(CloudClientImpl::class.java)) = OkhttpWebSocketSessionFactory(log = log)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; Dispatchers.IO
     * suits blocking socket work. A new scope is made per core.
     */
    private fun scope() = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The space context service is registered with alternateId, not deviceId, as its device id, so
     * a null alternateId reaches it as null. The default context is a fixed flow that never
     * changes.
     */
    fun primary(
        platform: String,
        name: String,
        applicationName: String? = null,
        applicationVersion: String? = null,
        clientIdStream: StateFlow<String>,
        deviceId: String,
        alternateId: String?,
        webAgentRouter: WebAgentRouter?,
        agentStream: StateFlow<Set<AgentRecord>>,
        foregroundAgentStream: StateFlow<ForegroundAgents>,
        keyEventStream: Flow<KeyEvent>,
        sessionFactory: WebSocketSessionFactory = sessionFactory(),
        analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
        context: StateFlow<LocalizationContext> = MutableStateFlow(LocalizationContext()).asStateFlow(),
        log: Logger = LoggerFactory.getLogger(PrimaryClientCore::class.java),
    ): PrimaryClientCore =
        PrimaryClientCoreImpl(
            clientIdStream = clientIdStream,
            deviceId = deviceId,
            alternateId = alternateId,
            webAgentRouter = webAgentRouter,
            spaceContextService =
            SpaceContextServiceImpl(
                cloudClient = CloudClientImpl(sessionFactory, scope()),
                platform = platform,
                role = "PRIMARY",
                alternateId = alternateId,
                name = name,
                applicationName = applicationName,
                applicationVersion = applicationVersion,
                format = format,
                clientIdStream = clientIdStream,
            ),
            localAgents = agentStream,
            context = context,
            foregroundAgents = foregroundAgentStream,
            keyEventStream = keyEventStream,
            log = log,
            analyticsLogger = analyticsLogger
        )

    /**
     * Same wiring as primary, plus peerIdStream, and the device type sent is "SECONDARY". The
     * default logger is named after PrimaryClientCore, so secondary logs share that name.
     */
    fun secondary(
        platform: String,
        name: String,
        applicationName: String? = null,
        applicationVersion: String? = null,
        clientIdStream: StateFlow<String>,
        deviceId: String,
        alternateId: String?,
        peerIdStream: StateFlow<String>,
        webAgentRouter: WebAgentRouter?,
        agentStream: StateFlow<Set<AgentRecord>>,
        foregroundAgentStream: StateFlow<ForegroundAgents>,
        keyEventStream: Flow<KeyEvent>,
        sessionFactory: WebSocketSessionFactory = sessionFactory(),
        analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
        context: StateFlow<LocalizationContext> = MutableStateFlow(LocalizationContext()).asStateFlow(),
        log: Logger = LoggerFactory.getLogger(PrimaryClientCore::class.java),
    ): SecondaryClientCore =
        SecondaryClientCoreImpl(
            clientIdStream = clientIdStream,
            deviceId = deviceId,
            alternateId = alternateId,
            peerId = peerIdStream,
            webAgentRouter = webAgentRouter,
            spaceContextService =
            SpaceContextServiceImpl(
                cloudClient = CloudClientImpl(sessionFactory, scope()),
                platform = platform,
                role = "SECONDARY",
                alternateId = alternateId,
                name = name,
                applicationName = applicationName,
                applicationVersion = applicationVersion,
                format = format,
                clientIdStream = clientIdStream,
            ),
            localAgents = agentStream,
            context = context,
            foregroundAgents = foregroundAgentStream,
            keyEventStream = keyEventStream,
            log = log,
            analyticsLogger = analyticsLogger
        )
}
