package org.nortador.desktopapp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.PrimaryClientCore
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

val desktopAppModule = module {
    // Client core
    single { createClientCore() }
    single { createSpeechSessionManager() }

    single { createSoundEffectPlayer() }

    single { createNativeMuteController() }
    single { createNativeVolumeController() }

    // Each get() resolves by parameter type, so this receives the NativeVolumeController single
    // and the next line the NativeMuteController single.
    single { createVolumeStreamHelper(get()) }
    single { createMuteStreamHelper(get()) }

    // Arguments resolve by type to the volume and mute helper singles above.
    single { createAudioStreamController(get(), get()) }
}

/**
 * Builds the single ClientCore for the app, choosing the primary or secondary variant from the
 * persisted product type.
 */
private fun Scope.createClientCore(): ClientCore {
    val logger = KotlinLogging.logger {}

    val deviceData = get<DeviceDataDao>().get()
    val applicationConfig = get<StageConfig>().applicationConfig
    val authProvider = get<AuthProvider>()
    val agentRepository = get<AgentRepository>()
    val requestBuilder = get<suspend RequestBuilder.() -> Unit>()

    // Repeated identical key events are dropped before conversion, so holding a key that re-emits
    // the same event reaches the core only once until a different event arrives.
    val keyEventStream = get<KeyEventProcessor>().keyEventPropagator
        .distinctUntilChanged()
        .map { it.toCoreKeyEvent() }
    logger.debug { "Device ID for this client: ${deviceData.deviceId}" }
    logger.debug { "Generated alternate ID: ${deviceData.alternateId}" }

    // The stored product type decides which core variant is built; since this is a Koin single,
    // later changes to the stored value do not take effect until the module is reloaded.
    val productType = get<PersistentConfigDao>().get().productType.getOrDefault()
    val core = when (productType) {
        ProductType.SOLO -> {
            Nortador.primary(
                HostOS.hostOs.id.uppercase(),
                applicationConfig.deviceName,
                applicationConfig.appNameForBackend,
                applicationConfig.appVersion,
                authProvider.authStream,
                deviceData.deviceId,
                deviceData.alternateId,
                get<WebAgentRouter>(),
                agentRepository.agentStream,
                agentRepository.foregroundAgentStream,
                keyEventStream,
                analyticsLogger = get<AnalyticsLogger>(),
                localizationContextFlow = get<LocalizationService>().localizationContextFlow,
            )
        }

        ProductType.NEMO -> {
            Nortador.secondary(
                HostOS.hostOs.id.uppercase(),
                get<StageConfig>().applicationConfig.deviceName,
                authStream = get<AuthProvider>().authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                peerIdFlow = get<PeerIdProvider>().peerIdStream,
                webAgentRouter = get<WebAgentRouter>(),
                agentStream = get<AgentRepository>().agentStream,
                foregroundAgentStream = get<AgentRepository>().foregroundAgentStream,
                keyEventStream = keyEventStream,
                analyticsLogger = get<AnalyticsLogger>(),
            ).apply {
                // Connection starts in the core's own coroutine scope, so resolving this singleton
                // does not wait for the connect call to finish; connection failures surface inside
                // that coroutine, not here.
                launch { connect(requestBuilder) }
            }
        }

        else -> {
            // Only SOLO and NEMO can build a core; any other product type fails the first
            // resolution of ClientCore and every dependent that needs it.
            throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }

    return core
}

private fun Scope.createSpeechSessionManager(): SpeechSessionManager {
    val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
    val localizationContextFlow = get<LocalizationService>().localizationContextFlow
    // Windows captures audio through WASAPI; every other OS shares the default adapter object.
    val adapter: AudioStreamAdapter = when (HostOS.hostOs) {
        OS.Windows -> WASAPIAudioStreamAdapter()
        else -> DefaultAudioStreamAdapter
    }
    val hasRecordPermissions = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
    val connected = get<DongleState>().isConnected
    val observeTranscriptionModeUseCase = get<ObserveTranscriptionModeUseCase>()
    val remoteConfig = get<RemoteConfig>()
    return SpeechSessionManager(
        { get<ClientCore>() as PrimaryClientCore },
        keyEventPropagator,
        localizationContextFlow,
        adapter,
        connected,
        hasRecordPermissions,
        observeTranscriptionModeUseCase,
        remoteConfig,
    )
}

private fun createSoundEffectPlayer(): SoundEffectPlayer {
    return when (HostOS.hostOs) {
        OS.Windows -> {
            // The default player is created only when the Windows player first asks for it, so
            // nothing is constructed unless that fallback is used.
            WindowsSoundEffectPlayer(originalSoundEffectPlayer = lazy {
                DefaultSoundEffectPlayer()
            })
        }

        else -> {
            DefaultSoundEffectPlayer()
        }
    }
}

private fun createNativeMuteController(): NativeMuteController {
    return when (HostOS.hostOs) {
        // macOS uses the JVM-based mute controller; Windows and Linux use the provider's native
        // controller.
        OS.MacOS -> {
            JVMMuteController()
        }
        else -> {
            //WASAPI And Linux
            NativeMuteControllerProvider.nativeMuteController
        }
    }
}

private fun createNativeVolumeController(): NativeVolumeController =
    NativeSystemVolumeControllerProvider.nativeVolumeController

private fun createVolumeStreamHelper(
    nativeVolumeController: NativeVolumeController
): VolumeStreamHelper = VolumeStreamHelper(nativeVolumeController = nativeVolumeController)

private fun createMuteStreamHelper(
    nativeMuteController: NativeMuteController
): MuteStreamHelper = MuteStreamHelper(nativeMuteController = nativeMuteController)

private fun createAudioStreamController(
    volumeHelper: VolumeStreamHelper,
    muteHelper: MuteStreamHelper,
): AudioStreamController = AudioStreamController(
    volumeHelper = volumeHelper,
    muteHelper = muteHelper
)
