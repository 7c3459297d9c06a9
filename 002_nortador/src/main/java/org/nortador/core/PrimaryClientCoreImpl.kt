/*
 * Builds the primary client core on top of BaseClientCore. It turns the cloud service's connection
 * state into a client-level state flow and creates a space once connected. It builds speech
 * sessions through a factory, passes through the service's transcript stream, and sends final ASR
 * transcripts to analytics. The same spaceContextService and analyticsLogger are handed to every
 * collaborator, so they all see one cloud session and one analytics sink. Kotlin runs property
 * initializers and the init block in textual order, so every field exists before the base client
 * is initialized.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.nortador.agent.KeyEvent
import org.nortador.core.analytics.AnalyticsAsrOutputLogger
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.audio.SpeechSessionFactoryImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.Transcript
import org.nortador.core.usecase.CreateSpaceUseCase
import org.nortador.core.usecase.EncryptorLifecycleUseCase
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

class PrimaryClientCoreImpl(
    clientIdStream: StateFlow<String?>,
    override val deviceId: String,
    override val alternateId: String?,
    webAgentRouter: WebAgentRouter?,
    spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    context: StateFlow<LocalizationContext>,
    foregroundAgents: StateFlow<ForegroundAgents>,
    keyEventStream: Flow<KeyEvent>,
    log: Logger,
    analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl(),
) :
    BaseClientCore(
        clientIdStream,
        webAgentRouter,
        spaceContextService,
        localAgents,
        foregroundAgents,
        keyEventStream,
        context = context,
        log = log,
        analyticsLogger = analyticsLogger,
    ),
    PrimaryClientCore {
    /**
     * Gets allAgents from the base class rather than the raw localAgents parameter, and is invoked
     * as a function each time a Connected state arrives.
     */
    private val createSpace =
        CreateSpaceUseCase(
            spaceContextService = spaceContextService,
            localAgents = allAgents,
            foregroundAgents = foregroundAgents,
            context = context,
            log = log,
        )

    // Maps the cloud connection state to the client state; a new connection also creates a space.
    override val connectionState: StateFlow<ConnectionState> =
        spaceContextService.connectionState
            .flatMapLatest {
                // flatMapLatest cancels the previous inner flow on every new cloud state, so a
                // space creation still running when the connection drops or reconnects is
                // abandoned.
                when (it) {
                    is org.nortador.core.cloudclient.Connected ->
                        flow {
                            // Collectors first see Connected with a null spaceId, then, if
                            // creation succeeds, a second Connected carrying the new id.
                            val state = Connected(spaceId = null)
                            emit(state)
                            try {
                                emit(state.copy(spaceId = createSpace()))
                            } catch (err: Throwable) {
                                // On failure the state stays Connected(spaceId = null) until the
                                // cloud state changes again.
                                log.error("Failed to create space", err)
                            }
                        }

                    is org.nortador.core.cloudclient.Idle ->
                        flowOf(Idle)

                    is org.nortador.core.cloudclient.Connecting ->
                        flowOf(Connecting(it.cause))
                }
            }
            .onCompletion { emit(Idle) }
            .stateIn(this, SharingStarted.Eagerly, Idle)

    /**
     * The core itself is passed into EncryptorLifecycleUseCase before the init block below has
     * run.
     */
    private val speechSessionFactory =
        SpeechSessionFactoryImpl(
            spaceContextService = spaceContextService,
            encryptorLifecycleUseCase = EncryptorLifecycleUseCase(this, spaceContextService, log = log),
            resultLogger = AnalyticsSpeechSessionResultLogger(analyticsLogger = analyticsLogger),
        )

    /**
     * Runs after connectionState and speechSessionFactory are initialized, because both are
     * declared above this block.
     */
    init {
        initializeBaseCoreClient()
        collectMetricsForAsrFinalTranscripts()
    }

    override fun create(audioConfig: AudioFormat): SpeechSession {
        // Returns whatever the factory builds for the given audio format; no session is tracked
        // here.
        return speechSessionFactory.create(audioConfig)
    }

    override val transcriptionStream: SharedFlow<Transcript>
        get() = spaceContextService.transcriptionStream

    private fun collectMetricsForAsrFinalTranscripts() {
        val analyticsAsrOutputLogger = AnalyticsAsrOutputLogger(analyticsLogger = analyticsLogger)
        with(spaceContextService) {
            // Starts a collector that keeps running as long as the scope that launched it and logs
            // each final transcript as it arrives.
            launch {
                transcriptionStream.finalTranscripts()
                    .collect {
                        analyticsAsrOutputLogger.log(it)
                    }
            }
        }
    }
}
