/*
 * Ties the Core SDK cloud connection, the key-event processor and the agent context to the app's
 * login lifecycle. On construction it starts publishing overlay and timer focus to the agent
 * repository, starts the key processor, and sets restricted keys from the stored token. onLoggedIn
 * starts the services, sets the auth id and connects with a bearer token. It also starts a watcher
 * that requests a token refresh when the cloud answers 403. onLoggedOut undoes these steps, and
 * beforeSwitch and afterSwitch stop and restart the key processor around a switch.
 */
package org.nortador.desktopapp.coresdk.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import io.ktor.http.HttpStatusCode
import org.nortador.core.Connecting
import org.nortador.core.ClientCore
import org.nortador.core.cloudclient.FailureResponse
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.state.InternalStateHandler
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.timers.domain.ExtendedTimersBL

class CoreSDKStateHandler(
    private val internalBrowserAgent: InternalBrowserAgent,
    private val authProvider: AuthProvider,
    private val keyEventProcessor: KeyEventProcessor,
    private val persistentConfigDao: PersistentConfigDao,
    tokenDataDao: TokenDataDao,
    private val coreClient: ClientCore,
    private val agentRepository: AgentRepository,
    private val annotationsOverlayState: AnnotationsOverlayState,
    private val spotlightOverlayState: SpotlightOverlayState,
    private val extendedTimersBL: ExtendedTimersBL,
    private val config: StageConfig,
    private val shortcutService: ShortcutService,
    private val localizationService: LocalizationService,
    private val transcriptionService: TranscriptionService,
    private val refreshToken: () -> Unit,
) : InternalStateHandler {
    /**
     * Background scope that runs the overlay collector and the connection-error watcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val log = KotlinLogging.logger { }

    /**
     * Holds the current error watcher so that the next login or a logout can cancel it before
     * anything replaces it.
     */
    private var watchErrorJob: Job? = null

    companion object {
        const val PERMISSION_AGENT_PREFIX = "https://app.example/auth/agents"
    }

    init {
        scope.launch {
            // Emits once both visibility flows have emitted, and again on each later change. Each
            // emission rebuilds all three context messages. The focus getters read isPlayingSound
            // when they are called, so a playing timer sound takes focus: with annotations visible
            // and a sound playing, annotations focus is false and OriginTimer focus is true.
            combine(
                annotationsOverlayState.isVisible(),
                spotlightOverlayState.isVisible()
            ) { annotationsOverlayVisible, spotlightVisible ->
                val desktopAnnotationsAgent = object : ContextMessage {
                    override val name = "DesktopAnnotationsAgent"
                    override val version = "1.0.0"
                    override val focus: Boolean
                        get() = annotationsOverlayVisible && !extendedTimersBL.isPlayingSound()
                }
                val desktopSpotlightAgent = object : ContextMessage {
                    override val name = "DesktopSpotlightAgent"
                    override val version = "1.0.0"
                    override val focus: Boolean
                        get() = spotlightVisible && !extendedTimersBL.isPlayingSound()
                }
                val originTimerAgent = object : ContextMessage {
                    override val name = "OriginTimer"
                    override val version = "1.3.2"
                    override val focus: Boolean
                        get() = extendedTimersBL.isPlayingSound()
                }
                agentRepository.updateAgentData(
                    listOf(
                        desktopAnnotationsAgent,
                        desktopSpotlightAgent,
                        originTimerAgent
                    )
                )
            }.collect()
        }

        startKeyEventProcessor()

        tokenDataDao.get().let { tokenData ->
            val hasValidLicense = tokenData.accessToken?.let {
                it.hasValidLicense
            } ?: tokenData.hasValidLicenseCached
            handleKeyEventProcessor(hasValidLicense)
        }
    }

    override suspend fun onLoggedIn(loginData: TokenData) {
        localizationService.setLocale()
        shortcutService.onRefresh()
        transcriptionService.start()
        handleKeyEventProcessor(loginData.accessToken.hasValidLicense)
        authProvider.updateAuthId(buildAuthId(loginData.accessToken))
        coreClient.connect(requestBuilder = getRequestBuilder(loginData.accessToken))
        // Waits until the old watcher has finished, so two watchers never handle the same
        // connection.
        watchErrorJob?.cancelAndJoin()
        // Requests a token refresh when the cloud connection is refused as forbidden
        watchErrorJob = scope.launch {
            // Only Connecting states with a cause get through. distinctUntilChanged keeps a
            // repeated identical cause from being handled twice in a row.
            coreClient.connectionState
                .map { (it as? Connecting)?.cause }
                .distinctUntilChanged()
                .filterNotNull()
                .collect {
                    val cloudResponse = (it as? FailureResponse)?.response
                    // A 403 response asks for a refresh, and any other response code is ignored. A
                    // cause that carries no cloud response is only counted as a connection error.
                    if (cloudResponse != null) {
                        if (cloudResponse.code == HttpStatusCode.Forbidden.value) {
                            log.info { "Core SDK failed to connect with response: $it, requesting token refresh" }
                            refreshToken()
                        }
                    } else {
                        Metric.instance().counterIncrement(MetricName.HTTP_ERROR_CLOUD_CLIENT_CONNECTION)
                    }
                }
        }
        internalBrowserAgent.handleInternalAction(
            action = buildLoginAction(persistentConfigDao.get().productType.getOrDefault())
        )
    }

    override suspend fun onLoggedOut() {
        // The logout action is sent while the connection is still up. The watcher is cancelled
        // before disconnect, so state changes during teardown do not request a refresh.
        internalBrowserAgent.handleInternalAction(
            action = buildLogoutAction(persistentConfigDao.get().productType.getOrDefault())
        )
        watchErrorJob?.cancelAndJoin()
        coreClient.disconnect()
        transcriptionService.stop()
        authProvider.removeAuthId()
        handleKeyEventProcessor(false)
        shortcutService.onLogout()
    }

    private fun handleKeyEventProcessor(isValidLicense: Boolean) {
        setKeyEventProcessorRestrictedKeysAllowed(isValidLicense)
    }

    /**
     * Returns a lambda that the client applies to its request, adding the bearer header and the
     * cloud URL.
     */
    private fun getRequestBuilder(accessToken: String): suspend RequestBuilder.() -> Unit = {
        addHeader("authorization", "Bearer $accessToken")
        url(config.environmentConfig.cloudUrl)
    }

    override suspend fun beforeSwitch() {
        stopKeyEventProcessor()
    }

    override suspend fun afterSwitch() {
        startKeyEventProcessor()
    }

    private fun startKeyEventProcessor() {
        keyEventProcessor.start()
    }

    private fun stopKeyEventProcessor() {
        keyEventProcessor.stop()
    }

    private fun setKeyEventProcessorRestrictedKeysAllowed(restrictedKeysAllowed: Boolean) {
        keyEventProcessor.setRestrictedKeysAllowed(restrictedKeysAllowed)
    }

    private fun buildAuthId(accessToken: String): String {
        val jwtToken = JWTToken(token = accessToken)
        // Example: subject "abc" and origin token id "42" give "abc--42".
        return "${jwtToken.subject}--${jwtToken.originTokenId}"
    }
}

/**
 * Check if an agent license exists with current token
 */
val String.hasValidLicense: Boolean
    get() {
        // True only when the token has more than one claim and at least one claim starts with the
        // agents prefix, so a token whose single claim matches gives false. Any exception while
        // parsing the token is logged and gives false.
        return try {
            val centralStore = JWTToken(this)
            val cognitoClaims = centralStore.cognitoClaims
            (cognitoClaims.size > 1
                    && cognitoClaims.any {
                it.startsWith("https://nortador.org/auth/agents")
            })
        } catch (error: Exception) {
            KotlinLogging.logger {}.error { "Error with the current token ${error.message}" }
            false
        }
    }
