package org.nortador.desktopapp

import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.extendedtimers.TimerRinger
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.timers.AlertSystem
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

// This part of the module's declarations provides the factories for the desktop
// agents, text-to-speech pieces, and the login, logout and connection-state use cases,
// each resolving its dependencies from the Koin scope it is given.

private fun provideDateTimeProvider(koinScope: Scope, params: ParametersHolder): DateTimeProvider =
    DateTimeProvider()

private fun providePersonalityAgent(koinScope: Scope, params: ParametersHolder): PersonalityAgent =
    PersonalityAgent(koinScope.get(), koinScope.get(), koinScope.get())

/**
 * Each ring gets its own MediaPlayer created for the given file. Nothing is cached or reused
 * between rings.
 */
private fun provideTimerRinger(koinScope: Scope, params: ParametersHolder): TimerRinger =
    TimerRinger { file -> MediaPlayer(file)}

/**
 * Each call creates a fresh CoroutineScope on Dispatchers.Default, and nothing here cancels it.
 * Its lifetime is therefore not tied to the Koin scope.
 */
private fun provideTickerFactory(koinScope: Scope, params: ParametersHolder): TickerFactory =
    TickerFactory(CoroutineScope(Dispatchers.Default))

/**
 * Dispatchers.Main needs a main-dispatcher module on the classpath, or using this scope fails at
 * runtime. Timer callbacks in the business logic therefore run on the UI thread.
 */
private fun provideExtendedTimersBl(koinScope: Scope, params: ParametersHolder): ExtendedTimersBL =
    ExtendedTimersBL(
        tickerFactory = koinScope.get(),
        timerResourceProvider = koinScope.get(),
        soundEffectPlayer = koinScope.get(),
        appScope = CoroutineScope(Dispatchers.Main),
    )

private fun provideDesktopAppExtendedTimersAgent(koinScope: Scope, params: ParametersHolder): DesktopAppExtendedTimersAgent {
    val sdkAgentExtendedTimersBl = koinScope.get<ExtendedTimersBL>()
    val sdkAgentExtendedTimersAlertSystem = koinScope.get<ExtendedTimersBL>()
    val coreApiAgentExtendedTimersBl = koinScope.get<AlertSystem>()
    // With ignoreUnknownKeys, payloads that carry extra fields are decoded instead of failing with
    // a serialization exception.
    val extendedTimersAgent = ExtendedTimersAgent(
        timersBl = sdkAgentExtendedTimersAlertSystem,
        timersAlertSystem = coreApiAgentExtendedTimersBl,
        json = Json { ignoreUnknownKeys = true },
        backgroundScope = CoroutineScope(Dispatchers.Default),
        timerResourceProvider = koinScope.get(),
        handledKeysForTimerRing = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map(KeyCode::name),
        directiveType = "OriginTimer",
        packageName = "1.3.2"
    )
    return DesktopAppExtendedTimersAgent(
        agent = extendedTimersAgent,
        extendedTimersBL = sdkAgentExtendedTimersBl
    )
}

/**
 * The lambda resolves ClientCore each time it is invoked, not when the use case is built, so
 * ClientCore only has to be resolvable once the render stream is first requested.
 */
private fun provideCoreRenderRequestsUseCase(koinScope: Scope, params: ParametersHolder): ObserveCoreRenderRequestsUseCase =
    ObserveCoreRenderRequestsUseCase { koinScope.get<ClientCore>().renderStream }

private fun provideNortadorTts(koinScope: Scope, params: ParametersHolder): NortadorTtsImpl =
    NortadorTtsImpl(nortadorTtsUrl = koinScope.get<StageConfig>().environmentConfig.ttsUrl)

/**
 * The token and language lambdas are evaluated per call, so each request uses the current token
 * and locale. A null access token throws IllegalStateException ("Token not available") inside the
 * repository call, not here at construction.
 */
private fun provideTextToSpeechRepository(koinScope: Scope, params: ParametersHolder): TextToSpeechRepositoryImpl =
    TextToSpeechRepositoryImpl(
        nortadorTts = koinScope.get(),
        authTokenProvider = { koinScope.get<TokenDataDao>().get().accessToken ?: error("Token not available") },
        languageCodeProvider = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale }
    )

/**
 * Resolved by the TextToSpeechRepository interface, so whatever is bound to that type is used, not
 * necessarily the Impl provided above.
 */
private fun provideJvmTextToSpeechPlayableFactory(koinScope: Scope, params: ParametersHolder): JvmTextToSpeechPlayableFactory =
    JvmTextToSpeechPlayableFactory(koinScope.get<TextToSpeechRepository>())

/**
 * Likewise resolved by the TextToSpeechPlayableFactory interface rather than the Jvm factory type.
 */
private fun provideTextToSpeechPlayer(koinScope: Scope, params: ParametersHolder): TextToSpeechPlayerImpl =
    TextToSpeechPlayerImpl(koinScope.get<TextToSpeechPlayableFactory>())

private fun provideTextToSpeechAgent(koinScope: Scope, params: ParametersHolder): TextToSpeechAgent =
    TextToSpeechAgent(koinScope.get())

/**
 * inject() returns a Lazy, so ClientCore is resolved only on first use rather than when this use
 * case is created, unlike the eager get() for the DAO.
 */
private fun provideObserveLoginStateUseCase(koinScope: Scope, params: ParametersHolder): ObserveLoginStateUseCaseImpl =
    ObserveLoginStateUseCaseImpl(
        tokenDataDao = koinScope.get(),
        clientCore = koinScope.inject(),
        backgroundCoroutineScope = CoroutineScope(Dispatchers.Default),
    )

private fun provideObserveConnectionStateCircuitBreakerUseCase(koinScope: Scope, params: ParametersHolder): ObserveConnectionStateCircuitBreakerUseCaseImpl =
    ObserveConnectionStateCircuitBreakerUseCaseImpl()

/**
 * The circuit-breaker use case is resolved from the scope, so this use case and any other consumer
 * share one instance only if that definition is a single.
 */
private fun provideObserveConnectionStateUseCase(koinScope: Scope, params: ParametersHolder): ObserveConnectionStateUseCaseImpl =
    ObserveConnectionStateUseCaseImpl(
        clientCore = koinScope.get(),
        backgroundCoroutineScope = CoroutineScope(Dispatchers.Default),
        observeConnectionStateCircuitBreakerUseCase = koinScope.get(),
    )

private fun provideObserveUserInputErrorEvents(koinScope: Scope, params: ParametersHolder): ObserveUserInputErrorEventsImpl =
    ObserveUserInputErrorEventsImpl()

/**
 * The peer id provider is resolved eagerly here. Background work for the dongle state runs on its
 * own Default-dispatcher scope.
 */
private fun provideDongleState(koinScope: Scope, params: ParametersHolder): DongleState =
    DongleState(
        peerIdProvider = koinScope.get(),
        backgroundCoroutineScope = CoroutineScope(Dispatchers.Default)
    )

private fun provideReminderAgent(koinScope: Scope, params: ParametersHolder): ReminderAgent =
    ReminderAgent()

private fun provideOpenLoginPage(koinScope: Scope, params: ParametersHolder): OpenLoginPageImpl =
    OpenLoginPageImpl(
        avatarStateManager = koinScope.get(),
        desktopWrapper = koinScope.get(),
        oAuth2Helper = koinScope.get()
    )

private fun provideOpenLogoutPage(koinScope: Scope, params: ParametersHolder): OpenLogoutPageImpl =
    OpenLogoutPageImpl(
        desktopWrapper = koinScope.get(),
        oAuth2Helper = koinScope.get()
    )
