package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

private fun createProductTypeHandler(scope: Scope, params: ParametersHolder) = ProductTypeHandler(
    engineStateHandler = scope.get(),
    persistentConfigDao = scope.get(),
    agent = scope.get()
)

private fun createObserveUserTranscriptionUseCase(scope: Scope, params: ParametersHolder) =
    ObserveUserTranscriptionUseCaseImpl(
        clientCore = scope.get()
    )

/**
 * Each resolution creates a new coroutine scope on the Main dispatcher, so observation work runs
 * on the main thread and the scope is never shared with other instances.
 */
private fun createObserveTranscriptionModeUseCase(scope: Scope, params: ParametersHolder) =
    ObserveTranscriptionModeUseCaseImpl(
        remoteConfig = scope.get(),
        coroutineScope = CoroutineScope(Dispatchers.Main)
    )

/**
 * Chooses the handler by the stored product type, so the persisted config must already say SOLO or
 * NEMO when this is first resolved; otherwise resolution fails.
 */
private fun createCoreSDKStateHandler(scope: Scope, params: ParametersHolder): CoreSDKStateHandler {
    return with(scope) {
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            ProductType.SOLO,
            ProductType.NEMO -> CoreSDKStateHandler(
                internalBrowserAgent = get(),
                authProvider = get(),
                keyEventProcessor = get(),
                persistentConfigDao = get(),
                tokenDataDao = get(),
                clientCore = get(),
                agentRepository = get(),
                annotationsOverlayState = get(),
                spotlightOverlayState = get(),
                timersBL = get(),
                stageConfig = get(),
                shortcutService = get(),
                localizationService = get(),
                transcriptionService = get(),
                runStartupOnMidnight = {
                    get<RestoreStateHook>().interruptDelay()
                }
            )

            // An UNDEFINED product type has no handler, so resolving this before a product is
            // chosen throws instead of building a half-configured handler.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }
}

/**
 * The logging coroutine scope is passed in by the caller rather than taken from the container, so
 * both log layouts can share the scope that logging runs on.
 */
private fun createAppLogLayout(logbackCoroutineScope: CoroutineScope, scope: Scope, params: ParametersHolder): AppLogLayout {
    val clientCore: ClientCore = scope.get()
    val deviceDataDao: DeviceDataDao = scope.get()
    val observeLoginStateUseCase: ObserveLoginStateUseCase = scope.get()
    val stageConfig: StageConfig = scope.get()
    return AppLogLayout(
        logbackCoroutineScope,
        clientCore,
        observeLoginStateUseCase,
        stageConfig,
        deviceDataDao
    )
}

/**
 * Unlike the app layout, this layout is built without ClientCore.
 */
private fun createMetricsLogLayout(logbackCoroutineScope: CoroutineScope, scope: Scope, params: ParametersHolder): MetricsLogLayout {
    val deviceDataDao: DeviceDataDao = scope.get()
    val observeLoginStateUseCase: ObserveLoginStateUseCase = scope.get()
    val stageConfig: StageConfig = scope.get()
    return MetricsLogLayout(
        logbackCoroutineScope,
        observeLoginStateUseCase,
        stageConfig,
        deviceDataDao
    )
}

private fun createAnalyticsContextState(scope: Scope, params: ParametersHolder) = AnalyticsContextState()

/**
 * Every event from this logger carries the fixed source name "DesktopApp".
 */
private fun createDefaultAnalyticsLogger(scope: Scope, params: ParametersHolder) =
    DefaultAnalyticsLoggerImpl(
        "DesktopApp",
        scope.get(),
    )

private fun createDataPlatformEvents(scope: Scope, params: ParametersHolder) =
    DataPlatformEventsImpl(
        logger = scope.get(),
    )

private fun createInstantHelper(scope: Scope, params: ParametersHolder) =
    InstantHelper(
        stageConfig = scope.get(),
    )

private fun createRefreshTokenProvider(scope: Scope, params: ParametersHolder) = RefreshTokenProviderImpl(
    tokenDataDao = scope.get(),
    oAuth2Helper = scope.get(),
    engineStateHandler = scope.get(),
    instantHelper = scope.get()
)

/**
 * The tracker gets its own scope with a SupervisorJob on the IO dispatcher, so one failed tracking
 * coroutine does not cancel the others.
 */
private fun createRecommendationMetricTracker(scope: Scope, params: ParametersHolder) =
    RecommendationMetricTrackerImpl(
        logger = scope.get(),
        outuc = scope.get(),
        remoteConfig = scope.inject<RemoteConfig>(),
        trackingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )
