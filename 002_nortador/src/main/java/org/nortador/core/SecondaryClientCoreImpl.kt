package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.usecase.JoinSpaceUseCase
import org.nortador.core.usecase.LeaveSpaceUseCase
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

class SecondaryClientCoreImpl(
    clientIdStream: StateFlow<String>,
    override val deviceId: String,
    override val alternateId: String?,
    override val peerId: StateFlow<String?>,
    webAgentRouter: WebAgentRouter?,
    spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    context: StateFlow<LocalizationContext>,
    foregroundAgents: StateFlow<ForegroundAgents>,
    keyEventStream: Flow<KeyEvent>,
    log: Logger,
    analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
) : SecondaryClientCore, BaseClientCore(
    clientIdStream = clientIdStream,
    webAgentRouter = webAgentRouter,
    spaceContextService = spaceContextService,
    localAgents = localAgents,
    foregroundAgents = foregroundAgents,
    keyEventStream = keyEventStream,
    context = context,
    log = log,
    analyticsLogger = analyticsLogger,
) {

        /**
         * Receives allAgents from the base core, so joining uses the combined agent set rather
         * than only localAgents.
         */
        private val joinSpace = JoinSpaceUseCase(
        spaceContextService = spaceContextService,
        localAgents = allAgents,
        context = context,
        foregroundAgents = foregroundAgents,
        log = log,
    )
        private val leaveSpace = LeaveSpaceUseCase(
        spaceContextService = spaceContextService,
        log = log,
    )

        // While the cloud connection is up, joins the paired peer's space or leaves it when unpaired.
        override val connectionState: StateFlow<ConnectionState> =
    spaceContextService.connectionState
        .flatMapLatest { cloudState ->
            when (cloudState) {
                is org.nortador.core.cloudclient.Connected -> {
                peerId
                .transformLatest { pairedId ->
                emitAll(
                if (pairedId == null) {
                flow {
                try {
                // Leaving runs each time peerId becomes null while connected, including on the
                // first value if the device starts unpaired.
                leaveSpace()
                emit(Connected(null))
                } catch (error: Throwable) {
                log.error("Failed to leave space", error)
                }
                }
                } else {
                flow {
                try {
                // joinSpace runs in a cancellable flow: transformLatest cancels an in-flight join
                // when peerId changes, so only the latest peer's space is emitted.
                val spaceId = joinSpace(pairedId)
                emit(Connected(spaceId))
                } catch (error: Throwable) {
                log.error("Failed to join space", error)
                }
                }
                }
                )
                }
                .onStart {
                // Emitted as soon as the cloud connects, before any join finishes, so observers
                // see Connected with no space while pairing is resolved.
                emit(Connected(null))
                }
                }

                is org.nortador.core.cloudclient.Connecting ->
                flowOf(Connecting(cause = cloudState.cause))

                is org.nortador.core.cloudclient.Idle ->
                flowOf(Idle)
            }
        }
            .onCompletion {
            // When the upstream flow ends, the state falls back to Idle rather than keeping the
            // last connected space.
            emit(Idle)
            }
            .stateIn(this, SharingStarted.Eagerly, Idle)

        init {
            // Runs after the property initializers above, so connectionState is already collecting
            // eagerly when the base core starts.
            initializeBaseCoreClient()
        }
    }
