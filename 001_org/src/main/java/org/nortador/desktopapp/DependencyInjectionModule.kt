/*
 * Builds the desktop app's Koin graph: startupModule holds storage under the datadir property, the
 * locale and region DAOs, logging, the static AppConfig, the proxy lookup and the shared
 * HttpClient, and desktopAppModule holds the runtime graph plus five private sub-modules. Nearly
 * all definitions are lazy singles, most built by private helpers that take the Koin Scope and
 * look up their own dependencies. Key input runs from RcuButtonProviderImpl, which HID vendor
 * events are dispatched into, through KeyEventProcessorImpl to the agents, and via
 * keyEventPropagator to ClientCore, SpeechSessionManager and the frozen-RCU hook. StageConfig,
 * needed almost everywhere, requires a saved region.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.awt.Robot
import java.io.File
import java.nio.file.Paths
import javafx.scene.media.MediaPlayer
import kotlin.LazyThreadSafetyMode
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import kotlinx.coroutines.flow.Flow
import org.koin.core.module.Module
import org.nortador.core.render.Render
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.PrimaryClientCore
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginProxyConfigurationProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.SearchIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter
import org.nortador.desktopapp.extendedtimers.TimerRinger
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.PlayChatTts
import org.nortador.desktopapp.http.commands.impl.SetChatContext
import org.nortador.desktopapp.http.commands.impl.SetChatMuted
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.EventLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.SearchService
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.VolumeStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.InternalStateHandler
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.javafx.ChangeAnnotationsPenColorUseCaseFactory
import org.nortador.desktopapp.view.javafx.ChangeAnnotationsToolUseCaseFactory
import org.nortador.desktopapp.view.javafx.ClearAnnotationsUseCaseFactory
import org.nortador.desktopapp.view.javafx.ExtendedTimersAdapterFactory
import org.nortador.desktopapp.view.javafx.HideAnnotationsUseCaseFactory
import org.nortador.desktopapp.view.javafx.HideDiceUseCaseFactory
import org.nortador.desktopapp.view.javafx.HideSpotlightUseCaseFactory
import org.nortador.desktopapp.view.javafx.RedoAnnotationsUseCaseFactory
import org.nortador.desktopapp.view.javafx.ShowAnnotationsUseCaseFactory
import org.nortador.desktopapp.view.javafx.ShowDiceUseCaseFactory
import org.nortador.desktopapp.view.javafx.ShowSpotlightUseCaseFactory
import org.nortador.desktopapp.view.javafx.UndoAnnotationsUseCaseFactory
import org.nortador.desktopapp.view.javafx.UndoSpotlightUseCaseFactory
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.diagnostics.network.ProxyConfigurationProvider
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken
import org.nortador.solouihelper.SoloScreenCaptureHelper
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer as TimersSoundEffectPlayer
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

/**
 * Producer id for metrics. createDefaultAnalyticsLogger passes the same text as a literal instead
 * of using this constant, so changing one leaves the other as it was.
 */
const val METRIC_PRODUCER_ID = "DesktopApp"

/**
 * Qualifier text for the app-log EventLayout single. named() matches on the exact string, so the
 * definition and every lookup by name must use this constant.
 */
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
/**
 * Qualifier text for the metrics EventLayout single, matched the same way. It must stay distinct
 * from DESKTOP_APP_LOG_LAYOUT so that each layout keeps its own definition.
 */
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

// The modules desktopAppModule includes; declared before it, since top-level values are set in
// the order they stand in the file.
private val usbSdk = module {
    // One USBProvider per container. Its six dependencies come from across the graph, among them
    // the HID vendor controller of hidVendorEventsSdk and the device registry below, so resolving
    // it builds all of them.
    single<USBProvider> {
        USBProviderImpl(
            peerIdProvider = get(),
            deviceDataDao = get(),
            usbDriverInstaller = get(),
            nortadorDeviceRegistry = get(),
            hidVendorEventsController = get(),
            dataPlatformEvents = get(),
        )
    }
    // Read off the USBProvider single at first lookup and then cached. Every later lookup, such as
    // the one in createRcuFrozenCheckHook, gets that first object.
    single<USBStaticRemoteInfoProvider> { get<USBProvider>().usbStaticRemoteInfoProvider }
    // The other remote-info view, also read once from USBProvider. Resolving either of these two
    // constructs the provider and its whole dependency set.
    single<USBRemoteInfoProvider> { get<USBProvider>().usbRemoteInfoProvider }
    // Built from the application config inside StageConfig, so it cannot resolve until a region is
    // stored.
    single<NortadorDeviceRegistry> { NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig) }
    single<USBDriverInstaller> {
        // Windows gets its own installer; every other host, macOS and Linux included, gets
        // DefaultUSBDriverInstaller. USBProvider and OpenInstallDriverImpl share whichever
        // instance is chosen.
        when (HostOS.hostOs) {
            OS.Windows -> WindowsUSBDriverInstaller()
            else -> DefaultUSBDriverInstaller()
        }
    }
}

private val keyEventsSdk = module {
    // Shared with KeyEventProcessorImpl below. It is registered under its concrete class only, so
    // lookups must name that class.
    single<LongPressService> { LongPressService() }
    single {
        // getAll<DesktopAppAgent>() resolves every definition bound to DesktopAppAgent. Building
        // this cache therefore constructs every agent with its own dependencies, as well as
        // RemoteConfig and its feature-flag service.
        KeyCodesHandlerCache(agents = getAll<DesktopAppAgent>(), remoteConfig = get<RemoteConfig>())
    }
    single<KeyEventProcessor> {
        // UserGesturesAgent and FeedbackAgent are looked up by concrete class, which is their
        // singles' primary type, so they are the same instances that getAll<DesktopAppAgent>()
        // hands to the cache and the repository. rcuButtonProvider resolves to the
        // RcuButtonProviderImpl single.
        KeyEventProcessorImpl(
            rcuButtonProvider = get(),
            keyCodesHandlerCache = get(),
            agentRepository = get(),
            padActionDefaultAgent = get<UserGesturesAgent>(),
            feedbackDefaultAgent = get<FeedbackAgent>(),
            peerIdProvider = get(),
            deviceDataDao = get(),
            longPressService = get<LongPressService>()
        )
    }
}

private val hidVendorEventsSdk = module {
    // KeyEventDispatcher is bound to the RcuButtonProviderImpl single, so vendor HID events are
    // dispatched into the same object that KeyEventProcessorImpl reads buttons from.
    single { HidVendorEventsProcessor(keyEventDispatcher = get<KeyEventDispatcher>()) }
    single<HidVendorEventsController> {
        // Consumed by USBProvider. It receives the same peer id provider, registry and
        // DeviceDataDao singles that USBProvider itself receives.
        HidVendorEventsController(
            peerIdProvider = get(),
            nortadorDeviceRegistry = get(),
            deviceDataDao = get(),
            hidVendorEventsProcessor = get<HidVendorEventsProcessor>()
        )
    }
}

private val nortadorRestClient = module {
    // A factory, not a single: each lookup builds a new lambda. The login state use case and the
    // StageConfig it captures are singles, resolved when the factory runs. createClientCore hands
    // the lambda to connect on NEMO cores.
    factory<suspend (RequestBuilder) -> Unit> {
        // Resolved once per factory call, not per request. Each request then reads the current
        // access token through this use case.
        val loginState: ObserveLoginStateUseCase = get()
        val stageConfig: StageConfig = get()

        // Adds the bearer token and the cloud base URL to each outgoing request.
        val requestAction: suspend (RequestBuilder) -> Unit = { builder ->
            val accessToken = loginState.awaitAccessToken()
            builder.addHeader("authorization", "Bearer $accessToken")
            builder.url(stageConfig.environmentConfig.cloudUrl)
        }
        requestAction
    }
}

private val chat = module {
    // One request-id store. Every lookup of QuestionRequestIds returns the same object that the
    // recorder below holds.
    single<QuestionRequestIds> { QuestionRequestIds() }
    single<QuestionRequestIdRecorder> { QuestionRequestIdRecorder(requestIds = get()) }
    // One ChatAgent serves both as an agent and as the ChatHandler that SetChatContext,
    // SetChatMuted and PlayChatTts receive in WebSocketCommandLocator. Browser commands and the
    // agent therefore act on the same object.
    single<ChatAgent> {
        ChatAgent(
            config = get(),
            browserOpener = get(),
            browserConnectionState = get(),
            sender = get(),
            nortadorRestServicesClient = get(),
            textToSpeechPlayer = get(),
            dataPlatformEvents = get()
        )
    } binds arrayOf(DesktopAppAgent::class, ChatHandler::class)
}

/**
 * Definitions the app can resolve before desktopAppModule is in use. createdAtStart = false keeps
 * every single lazy, so nothing here, datadir reads included, runs until the first lookup.
 */
val startupModule = module(createdAtStart = false) {
  configureStartupModule()
}

/**
 * The runtime graph. Its definitions use the storage, static config, HTTP client and logging
 * singles of startupModule, so both modules must be loaded into the same container.
 */
val desktopAppModule = module(createdAtStart = false) {
  configureDesktopAppModule()
}

private fun Module.configureStartupModule() {
  // PreferencesFileStorage, SqliteDatabase and PreferencesMigrator each read the datadir Koin
  // property when created, so all three agree on one directory. If the property is missing, the
  // lookup fails.
  single { createPreferencesFileStorage() }
  single { createSqliteDatabase() }
  // The credentials store is keyed by the appname property rather than by datadir.
  single { createTokenCredentialsStore() }
  // OriginApplication runs the migrator among the T0 start-up hooks, asking for a StartUpHook.
  single { createPreferencesMigrator() } bind StartUpHook::class
  // The impl class is the primary type and the interface a secondary one.
  // createLocalizationInitializeService and createLocalizationService ask for the interfaces and
  // get these same instances.
  single { createLocaleDao() } bind LocaleDao::class
  single { createRegionDao() } bind RegionDao::class
  single { createLocalizationInitializeService() } bind LocalizationInitializeService::class
  single { createLogbackService() }
  single { createLogsDirectoryPackager() }
  // Registered only under the static qualifier, so an unqualified get<AppConfig>() does not find
  // it. createHttpClient and createOtherDARunningServiceImpl name the qualifier explicitly.
  single(named("static")) { createAppConfig() }
  // One proxy lookup, shared by the HttpClient here and by OriginProxyConfigurationProvider in the
  // runtime module.
  single { createGetProxyConfiguration() }
  // One HttpClient for the app. OAuth2Helper, NortadorRestServicesClient, UpdateServiceImpl and
  // OtherDARunningServiceImpl all receive this instance.
  single { createHttpClient() }
  single { createOtherDARunningServiceImpl() } bind OtherDARunningService::class
}

private fun Scope.createPreferencesFileStorage(): PreferencesFileStorage =
  PreferencesFileStorage(getProperty<String>("datadir"))

private fun Scope.createSqliteDatabase(): SqliteDatabase =
  SqliteDatabase(getProperty<String>("datadir"))

private fun Scope.createTokenCredentialsStore(): TokenCredentialsStore =
  getTokenCredentialsStore(getProperty<String>("appname"))

private fun Scope.createPreferencesMigrator(): PreferencesMigrator =
  PreferencesMigrator(getProperty<String>("datadir"))

/**
 * Locale and region DAOs both wrap the single PreferencesFileStorage, so they are backed by the
 * same storage object.
 */
private fun Scope.createLocaleDao(): LocaleDaoImpl =
  LocaleDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createRegionDao(): RegionDaoImpl =
  RegionDaoImpl(get<PreferencesFileStorage>())

/**
 * Takes both DAOs by interface. startupModule binds those interfaces to LocaleDaoImpl and
 * RegionDaoImpl over the shared storage.
 */
private fun Scope.createLocalizationInitializeService(): LocalizationInitializeServiceImpl {
  val dao = get<LocaleDao>()
  return LocalizationInitializeServiceImpl(dao, get<RegionDao>())
}

private fun Scope.createLogbackService(): LogbackService =
  LogbackService()

private fun Scope.createLogsDirectoryPackager(): LogsDirectoryPackager {
  // A relative datadir is made absolute against the working directory. For example, a datadir of
  // app-data gives the working directory followed by app-data/logs.
  val logsDir = Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString()
  // Only macOS supplies a crash-report directory. Windows and Linux pass null, so there the
  // packager gets only the logs directory.
  val crashReportDir = when (HostOS.hostOs) {
    // Crash reports directory on macOS
    OS.MacOS -> Paths.get(System.getProperty("user.home"), "Library", "Logs", "DiagnosticReports")
      .toAbsolutePath().toString()
    else -> null
  }
  // The packager zips from these directories. createSoloUIHelper uses it to attach the logs when
  // the native helper fails to load.
  return LogsDirectoryPackager(logsDir, crashReportDir)
}

/**
 * Runs the config loader once, when the static single is first resolved. Later lookups reuse that
 * result without loading again.
 */
private fun Scope.createAppConfig(): AppConfig =
  getAppConfigLoaderBuilder()
    .loadConfig<AppConfig>()
    .getUnsafe()

private fun Scope.createGetProxyConfiguration(): GetProxyConfiguration =
  GetProxyConfiguration()

private fun Scope.createHttpClient(): HttpClient {
  // clientTimeout counts seconds. A value of 30 becomes 30 seconds, then 30000 ms, which
  // httpClientConfig receives together with the shared proxy configuration.
  val timeout = get<AppConfig>(named("static")).clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
  return HttpClient(httpClientConfig(timeout, get<GetProxyConfiguration>()))
}

private fun Scope.createOtherDARunningServiceImpl(): OtherDARunningServiceImpl {
  // Checks for another running instance, using the static config and the HttpClient built by
  // createHttpClient.
  val config = get<AppConfig>(named("static"))
  return OtherDARunningServiceImpl(config, get<HttpClient>())
}

/**
 * The runtime bindings, loaded by OriginApplication once the static config, the data directory
 * and the region are known. Every single is built lazily on its first lookup; each is bound to the
 * interfaces its callers ask for.
 */
private fun Module.configureDesktopAppModule() {
  // Loading desktopAppModule loads these five modules as well. Their definitions and this module's
  // resolve one another: KeyEventProcessorImpl needs UserGesturesAgent from here, and USBProvider
  // needs DeviceDataDao from here.
  includes(usbSdk, keyEventsSdk, hidVendorEventsSdk, nortadorRestClient, chat)

  // Solo devices use their own key mapping, every other product type uses the Nemo mapping
  single<KeyStrokeToKeyCodeMapper> {
    // The product type is read once, when the mapper is first resolved. A later change to the
    // stored type does not swap the mapper.
    val productType = get<PersistentConfigDao>().get().productType.getOrDefault()
    // UNDEFINED also falls to the Nemo mapper here, while createCoreSDKStateHandler and
    // createClientCore throw for it.
    when(productType){
      ProductType.SOLO -> SoloNativeHookKeyMapper()
      else -> NemoNativeHookKeyMapper()
    }
  }
  // The platform directory lookup, handed to each of the three browser applications in
  // createBrowserApplications.
  single<AppDirs> { AppDirsFactory.getInstance() }
  // One instance under both interfaces. KeyEventProcessorImpl reads buttons through
  // RcuButtonProvider, while HidVendorEventsProcessor dispatches through KeyEventDispatcher.
  single<RcuButtonProviderImpl>() { RcuButtonProviderImpl()} binds arrayOf(RcuButtonProvider::class, KeyEventDispatcher::class)
  // Its peerIdStream feeds the NEMO client core. DongleState and USBProvider receive this same
  // provider.
  single<PeerIdProviderImpl>() { PeerIdProviderImpl(get()) } bind PeerIdProvider::class
  // Its authStream is the client id stream for both SOLO and NEMO cores. CoreSDKStateHandler
  // receives the same instance.
  single<AuthProviderImpl>() { AuthProviderImpl()} bind AuthProvider::class
  single<NativeHookButtonProvider>() { NativeHookButtonProvider(get(),get(),get())} bind NativeButtonProvider::class
  // StageConfig carries a one-minute interval and the stored region. checkNotNull throws
  // IllegalStateException when RegionDao returns null, so every definition that needs StageConfig
  // fails to resolve until a region is saved.
  single<StageConfig>() {
    StageConfig(
      interval = 1.minutes,
      region = checkNotNull(get<RegionDao>().get())
    )
  }
  // Built from StageConfig and the shared HttpClient. The login and logout page openers receive
  // this helper.
  single<OAuth2Helper>() {
    val cfg : StageConfig = get()
    OAuth2Helper(cfg,get<HttpClient>())
  }
  single<CognitoHelper>() {
    CognitoHelper(get())
  }
  // The cloud REST client. The shortcut service, transcription mode, localization and the teacher
  // toolkit page look it up by this class.
  single<NortadorRestServicesClient>() {
    val httpClient: HttpClient = get()
    val stageConfig: StageConfig = get()
    NortadorRestServicesClient(httpClient, stageConfig, get())
  }
  single<KeyboardServiceImpl>() {
    // The host OS is fixed at construction from HostOS.hostOs.
    KeyboardServiceImpl(get(), HostOS.hostOs, get())
  } bind KeyboardService::class
  single<ShortcutServiceImpl>() {
    // The third argument is a Lazy from inject() and is resolved only when the service first reads
    // it. The other arguments are resolved now.
    ShortcutServiceImpl(
      get<ShortcutDataDao>(),
      get<NortadorRestServicesClient>(),
      inject(),
      get<ObserveUserInputErrorEvents>(),
      get<DesktopWrapper>(),
      get(),
      get(),
    )
  } bind ShortcutService::class
  single<SearchServiceImpl>() {
    SearchServiceImpl(get())
  } bind SearchService::class
  single<FeedbackServiceImpl>() {
    FeedbackServiceImpl(get())
  } bind FeedbackService::class
  single<TranscriptionModeServiceImpl>() {
    // Resolving this service builds the InternalBrowserAgent, which is the BrowserAgent single.
    TranscriptionModeServiceImpl(get<NortadorRestServicesClient>(), get<InternalBrowserAgent>(), get<StageConfig>())
  } bind TranscriptionModeService::class
  single<FeatureFlagsServiceImpl> {
    FeatureFlagsServiceImpl(get())
  } bind FeatureFlagsService::class
  // Each of the seven observer use cases is constructed on the first lookup of DiagnosticService.
  single<DiagnosticServiceImpl>() { DiagnosticServiceImpl(
    get<ObserveConnectionStateUseCase>(), get<ObserveLoginStateUseCase>(),
    get<ObserveDongleConnectionStateUseCase>(),
    get<ObserveBrowserExtensionConnectionStateUseCase>(),
    get<ObserveAccessibilityPermissionsUseCase>(),
    get<ObserveWebServerStartedUseCase>(),
    get<ObserveMicrophonePermissionsStateUseCase>()
  )
  } bind DiagnosticService::class
  single<RCUServiceImpl>() {
    RCUServiceImpl(
      get<USBProvider>()
    )
  } bind RCUService::class

  single<WebSocketCommandLocator> definition@{
    // BaseAction wraps KeyCombo and DisambiguationHandler as one entry. getAll takes its type from
    // DisambiguationHandler's parameter and collects every definition bound to that type.
    val baseAction = BaseAction(listOf(
      KeyCombo(keyboardService = get(), browserSender = get()),
      DisambiguationHandler(bindings = getAll()),
    ))
    // The commands are built once, with their dependencies resolved here. BaseAction comes first,
    // ahead of the six single-purpose commands.
    return@definition WebSocketCommandLocator(listOf(
      baseAction,
      SetContext(internalBrowserAgent = get(), agentRepository = get()),
      LogBatch(logbackService = get()),
      MessageSenderToCloud(internalBrowserAgent = get()),
      SetChatContext(chatHandler = get()),
      SetChatMuted(chatHandler = get()),
      PlayChatTts(chatHandler = get()),
    ))
  }
  // The flow holds the connection flag that BrowserConnectionState readers observe.
  single<BrowserWebSocketConnectionStateFlow> { BrowserWebSocketConnectionStateFlow() } bind BrowserConnectionState::class
  single<BrowserWebSocketConnectionState> {
    // The WebSocket route reports connects and disconnects through BrowserConnectionStateUpdater,
    // which this instance implements on top of the shared flow.
    BrowserWebSocketConnectionState(get(), get(), get(), get(), get(), browserSender = get())
  } bind BrowserConnectionStateUpdater::class
  single { BrowserWebSocketRateLimiter(state = get(), get()) }
  single { HttpServer(get()) }
  // java.awt.Robot's constructor throws in a headless environment. That failure would surface at
  // the first lookup of Robot, not at module load.
  single<Robot> { Robot() }
  // The desktop wrapper is shared by the page openers, the permission use cases and the shortcut
  // service.
  single { DesktopWrapperImpl(hostOS = HostOS.hostOs) } bind DesktopWrapper::class
  // Each DAO's impl class is the primary type and its interface is bound, so callers ask for the
  // interface. PersistentConfigDao is also read while other singles are built, to pick the product
  // type.
  single { DeviceDataDaoModernImpl(get()) } bind DeviceDataDao::class
  single { TokenDataDaoModernImpl(get(), get()) } bind TokenDataDao::class
  single { LoggingEventDaoModernImpl(get()) } bind LoggingEventDao::class
  single { PersistentConfigDaoModernImpl(get()) } bind PersistentConfigDao::class
  single { FtueDaoModernImpl(get()) } bind FtueDao::class
  single { ShortcutDataDaoModernImpl(get(), get()) } bind ShortcutDataDao::class
  single { EncryptedFeatureFlagsDaoModernImpl(get()) } bind EncryptedFeatureFlagsDao::class
  // No interface binding: StateHandler is looked up by its class.
  single { StateHandler(get(), get(), get(), get(), get()) }
  single { ApplicationVersionMetaDataDaoModernImpl(get()) } bind ApplicationVersionMetaDataDao::class
  single { RecommendationSettingsDaoImpl(get()) } bind RecommendationSettingsDao::class
  single { FirmwareVersionMetaDataDaoModernImpl(get()) } bind FirmwareVersionMetaDataDao::class

  // Client core
  single { createClientCore() }
  // One SpeechSessionManager also serves as ObserveListeningUseCase, so listening observers
  // receive the same instance.
  single { createSpeechSessionManager() } bind ObserveListeningUseCase::class

  // The chosen sound effect player doubles as PlayChimeUseCase.
  single { createSoundEffectPlayer() } bind PlayChimeUseCase::class

  // createNativeMuteController and createNativeVolumeController declare interface return types,
  // and those become the definition types. This is how createMuteStreamHelper(get()) and
  // createVolumeStreamHelper(get()) find them.
  single { createNativeMuteController() }
  single { createNativeVolumeController() }

  single { createVolumeStreamHelper(get()) }
  single { createMuteStreamHelper(get()) }

  // One controller over both helpers, bound as VolumeStreamController.
  single { createAudioStreamController(get(), get()) } bind VolumeStreamController::class

  // State, analytics, logging and token refresh
  single { createProductTypeHandler(this, it) }
  single { createObserveUserTranscriptionUseCase(this, it) } bind ObserveUserTranscriptionUseCase::class
  single { createObserveTranscriptionModeUseCase(this, it) } bind ObserveTranscriptionModeUseCase::class
  // Which handler gets built depends on the stored product type; see createCoreSDKStateHandler.
  single { createCoreSDKStateHandler(this, it) } bind InternalStateHandler::class
  // Both layouts share one scope; logback calls them by these names from the pluggable layouts.
  single<EventLayout>(named(DESKTOP_APP_LOG_LAYOUT)) { createAppLogLayout(logbackCoroutineScope, this, it) }
  single<EventLayout>(named(DESKTOP_METRICS_LOG_LAYOUT)) { createMetricsLogLayout(logbackCoroutineScope, this, it) }
  single { createAnalyticsContextState(this, it) }
  // Bound as AnalyticsLogger, which ClientCore looks up explicitly.
  single { createDefaultAnalyticsLogger(this, it) } bind AnalyticsLogger::class
  // One DataPlatformEventsImpl answers all five event interfaces. Click, status, annotation and
  // spotlight events reach the same object as DataPlatformEvents.
  single { createDataPlatformEvents(this, it) } binds arrayOf(
    DataPlatformEvents::class,
    ClickEvents::class,
    StatusDiagnosticEvents::class,
    AnnotationsEvents::class,
    SpotlightEvents::class,
  )
  single { createInstantHelper(this, it) }
  // RefreshTokenProvider is resolved lazily by ObserveLoginStateUseCaseImpl and eagerly by
  // createRestoreStateHook.
  single { createRefreshTokenProvider(this, it) } bind RefreshTokenProvider::class
  // The recommendation metric tracker is the RecommendationEvents implementation.
  single { createRecommendationMetricTracker(this, it) } bind RecommendationEvents::class

  // Start-up hooks, watchers, remote config and the agent repository
  single { createHookComposite() }
  // The hooks that HookComposite takes by lookup are singles here. The update and firmware hooks
  // have no definition of their own.
  single { createRestoreStateHook() }
  single { createRcuFrozenCheckHook() }
  single { createScreenResolutionWatcher() }
  single { createRemoteConfig() }
  single { createFetchRemoteConfigHook() }
  single { createShortcutHook() }
  single { createResourceUsageHook() }
  // The battery hook also serves as ObserveRcuBatteryLevelUseCase, so observers get the same
  // instance that sits in the composite.
  single { createRcuBatteryLevelHook() } bind ObserveRcuBatteryLevelUseCase::class
  single { createSetMacOsStartupItemOneShotHook() }
  single { createProcessedOperationsImpl() } bind ProcessedOperations::class
  // AgentRepositoryImpl takes getAll<DesktopAppAgent>(), so its first lookup constructs every
  // agent. ClientCore reads its agent streams.
  single { createAgentRepositoryImpl() } bind AgentRepository::class

  // Personality, timers, text to speech, login and connection state
  single { provideDateTimeProvider(this, it) }
  // Each definition bound to DesktopAppAgent here joins the list that AgentRepositoryImpl and
  // KeyCodesHandlerCache collect.
  single { providePersonalityAgent(this, it) } bind DesktopAppAgent::class
  // TimerRinger is registered under the timers library's SoundEffectPlayer type. It is imported as
  // TimersSoundEffectPlayer to keep it apart from the app's own SoundEffectPlayer.
  single { provideTimerRinger(this, it) } bind TimersSoundEffectPlayer::class
  single { provideTickerFactory(this, it) }
  single { provideExtendedTimersBl(this, it) }
  // The wrapper agent is the DesktopAppAgent. The inner ExtendedTimersAgent it holds is not
  // registered in the graph.
  single { provideDesktopAppExtendedTimersAgent(this, it) } bind DesktopAppAgent::class
  single { provideCoreRenderRequestsUseCase(this, it) }
  // The TTS chain: NortadorTtsImpl uses the environment's ttsUrl, TextToSpeechRepositoryImpl takes
  // its service from the graph, the playable factory wraps the repository, and the player wraps
  // the factory.
  single { provideNortadorTts(this, it) } bind NortadorTts::class
  single { provideTextToSpeechRepository(this, it) } bind TextToSpeechRepository::class
  single { provideJvmTextToSpeechPlayableFactory(this, it) } bind TextToSpeechPlayableFactory::class
  single { provideTextToSpeechPlayer(this, it) } bind TextToSpeechPlayer::class
  // One TextToSpeechAgent is both an agent and the ObserveTextToSpeechRequestUseCase.
  single { provideTextToSpeechAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveTextToSpeechRequestUseCase::class)
  single { provideObserveLoginStateUseCase(this, it) } bind ObserveLoginStateUseCase::class
  single { provideObserveConnectionStateCircuitBreakerUseCase(this, it) } bind ObserveConnectionStateCircuitBreakerUseCase::class
  single { provideObserveConnectionStateUseCase(this, it) } bind ObserveConnectionStateUseCase::class
  single { provideObserveUserInputErrorEvents(this, it) } bind ObserveUserInputErrorEvents::class
  // DongleState has no interface binding. RCUBatteryLevelHook, SpeechSessionManager and the dongle
  // connection use case ask for the class.
  single { provideDongleState(this, it) }
  single { provideReminderAgent(this, it) } binds arrayOf(DesktopAppAgent::class, ObserveReminderUseCase::class)
  single { provideOpenLoginPage(this, it) } bind OpenLoginPage::class
  single { provideOpenLogoutPage(this, it) } bind OpenLogoutPage::class

  // Pages, permissions, dongle, local server, UI helpers and crash reporting
  single { createOpenPrivacyPolicyPageImpl(this, it) } bind OpenPrivacyPolicyPage::class
  single { createOpenDiagnosticPageImpl(this, it) } bind OpenDiagnosticPage::class
  single { createOpenTermsAndConditionsPageImpl(this, it) } bind OpenTermsAndConditionsPage::class
  single { createOpenTeacherToolkitPageImpl(this, it) } bind OpenTeacherToolkitPage::class
  single { createOpenInstallDriverImpl(this, it) } bind OpenInstallDriver::class
  single { createOpenReminderLinkImpl(this, it) } bind OpenReminderLink::class
  single { createOpenGetBrowserExtensionPageImpl(this, it) } bind OpenGetBrowserExtensionPage::class
  // Only the decorator is registered. The OS-specific opener it wraps is created inside the helper
  // and is not itself in the graph.
  single { createOpenAccessibilitySettingsReminderDecorator(this, it) } bind OpenAccessibilitySettings::class
  single { createObserveWidgetCommandsUseCaseImpl(this, it) } bind ObserveWidgetCommandsUseCase::class
  // No bind is needed, because the helper's declared return type is the interface and becomes this
  // definition's type. The same holds for the helpers returning RCUConnectionCheckService,
  // UpdateServiceCompanion and OpenScreenCaptureSettings.
  single { createObserveMicrophonePermissionsStateUseCase(this, it) }
  single { createObserveDongleConnectionStateUseCaseImpl(this, it) } bind ObserveDongleConnectionStateUseCase::class
  single { createObserveLocalServerErrorsImpl(this, it) } bind ObserveLocalServerErrors::class
  // The native SoloUIHelper single. The view-level helper below wraps this same instance and is
  // the one bound as UIHelper.
  single { createSoloUIHelper(this, it) }
  single { createSoloGetApplicationName(this, it) } bind GetApplicationName::class
  single { createViewSoloUIHelper(this, it) } bind UIHelper::class
  single { createGetSoloApplicationScreen(this, it) } bind GetApplicationScreen::class
  single { createAccessibilityPermissions(this, it) }
  single { createObserveAccessibilityPermissionsUseCaseImpl(this, it) } bind ObserveAccessibilityPermissionsUseCase::class
  single { createSoloAppWrapper(this, it) }
  // CrashReporter resolves to CrashReporter.instance, the same object that createSoloUIHelper
  // reports to directly.
  single { createCrashReporter(this, it) }
  single { createThreadDumpRecorder(this, it) }
  single { createGetDeviceId(this, it) }
  single { createCrashReporterPostInitializationSetup(this, it) }

  // Desktop services with platform-specific implementations
  single { createTranscriptionService(it) } bind TranscriptionService::class
  single { createRcuConnectionCheckService(it) }
  // Only the decorator is bound as RestartFunction. Every lookup of RestartFunction, including
  // those in the frozen-RCU hook, the update service and localization, receives the decorator and
  // never the bare platform function.
  single { createRestartFunctionNotificationDecorator(it) } bind RestartFunction::class
  single { createMsixInstallationInformation(it) } bind MsixInstallationInformation::class
  single { createUpdateServiceCompanion(it) }
  single { createUpdateService(it) } bind UpdateService::class
  // One BrowserApplications list, shared by the foreground service, the browser lookup and the
  // application service.
  single { createBrowserApplications(it) }
  single { createBrowserSetForegroundService(it) } bind BrowserSetForegroundService::class
  single { createBrowserApplicationConfigDao(it) } bind BrowserApplicationConfigDao::class
  single { createBrowserLookup(it) } bind BrowserLookup::class
  single { createBrowserApplicationService(it) } bind BrowserApplicationService::class
  single { createLocalizationService(it) } bind LocalizationService::class

  // Firmware, diagnostics, screen capture and dice
  single { createFirmwareUpdateService(this, it) } bind FirmwareUpdateService::class
  single { createOriginFirmwareUpdateManager(this, it) } bind FirmwareUpdateManager::class
  single { createQuitOrRestartBroadcastUseCase(this, it) } bind QuitOrRestartBroadcastUseCase::class
  single { createOriginSystemProvider(this, it) } bind SystemProvider::class
  single { createOriginUserProvider(this, it) } bind UserProvider::class
  single { createOriginRcuProvider(this, it) } bind RCUProvider::class
  single { createOriginDongleProvider(this, it) } bind DongleProvider::class
  single { createOriginProxyConfigurationProvider(this, it) } bind ProxyConfigurationProvider::class
  // The runner's checkers draw on the provider singles registered just above.
  single { createDiagnosticsRunner(this, it) }
  single { createScreenCapture(this, it) } bind ScreenCapture::class
  single { createSoloScreenCaptureHelper(this, it) }
  single { createScreenCaptureUseCase(this, it) } bind ScreenCaptureUseCase::class
  single { createOpenScreenCaptureSettings(this, it) }
  single { createDiceAgent(this, it) } bind DesktopAppAgent::class

  // The factory objects of this package and of view.javafx
  single { AnnotationsAgentFactory(this, it) } bind DesktopAppAgent::class
  single { AnnotationsOverlayStateFactory(this, it) } bind AnnotationsOverlayState::class
  single { CopyScreenCaptureTextFactory(this, it) } bind CopyScreenCaptureText::class
  single { DateTimeUtteranceFactory(this, it) }
  single { DefaultDispatcherProviderFactory(this, it) } bind DispatcherProvider::class
  single { DiceSceneProviderFactory(this, it) }
  single { HardwareProvidersFactory()(this, it) as HardwareProviders }
  single<OpenScreenCaptureSearch> { OpenScreenCaptureSearchFactory()(this, it) as OpenScreenCaptureSearch }
  single<OpenSupportInformationPage> { OpenSupportInformationPageFactory()(this, it) as OpenSupportInformationPage }
  single { SpotlightAgentFactory(this, it) } bind DesktopAppAgent::class
  single<SpotlightOverlayState> { SpotlightOverlayStateFactory()(this, it) as SpotlightOverlayState }
  single { TimerAlertSystemFactory(this, it) } bind AlertSystem::class
  single { TimersResourceProviderFactory(this, it) } bind ResourcesProvider::class
  single<ChangeAnnotationsPenColorUseCase> { ChangeAnnotationsPenColorUseCaseFactory()(this, it) as ChangeAnnotationsPenColorUseCase }
  single<ChangeAnnotationsToolUseCase> { ChangeAnnotationsToolUseCaseFactory()(this, it) as ChangeAnnotationsToolUseCase }
  single<ClearAnnotationsUseCase> { ClearAnnotationsUseCaseFactory()(this, it) as ClearAnnotationsUseCase }
  // One adapter serves as both ExtendedTimersUseCase and ExtendedTimersUI.
  single { ExtendedTimersAdapterFactory()(this, it) } binds arrayOf(ExtendedTimersUseCase::class, ExtendedTimersUI::class)
  single<HideAnnotationsUseCase> { HideAnnotationsUseCaseFactory()(this, it) as HideAnnotationsUseCase }
  single<HideDiceUseCase> { HideDiceUseCaseFactory()(this, it) as HideDiceUseCase }
  single { HideSpotlightUseCaseFactory()(this, it) } bind HideSpotlightUseCase::class
  single<RedoAnnotationsUseCase> { RedoAnnotationsUseCaseFactory()(this, it) as RedoAnnotationsUseCase }
  single<ShowAnnotationsUseCase> { ShowAnnotationsUseCaseFactory()(this, it) as ShowAnnotationsUseCase }
  single<ShowDiceUseCase> { ShowDiceUseCaseFactory()(this, it) as ShowDiceUseCase }
  single { ShowSpotlightUseCaseFactory()(this, it) } bind ShowSpotlightUseCase::class
  single<UndoAnnotationsUseCase> { UndoAnnotationsUseCaseFactory()(this, it) as UndoAnnotationsUseCase }
  single<UndoSpotlightUseCase> { UndoSpotlightUseCaseFactory()(this, it) as UndoSpotlightUseCase }

  // The browser link: the sender, the message handlers the browser agent routes intents to
  single { BrowserSenderImpl(get(), get()) } bind BrowserSender::class
  // Eight definitions share the secondary type MessageHandler. BrowserAgent collects them all with
  // getAll and keeps them as a set, so duplicates are dropped.
  single { ScrollIntentHandler() } bind MessageHandler::class
  single { NavigateTabIntentHandler(get()) } bind MessageHandler::class
  single { SearchIntentHandler() } bind MessageHandler::class
  single { CloseTabsIntentHandler(get()) } bind MessageHandler::class
  // OpenBookmarkIntentHandler is also bound as DisambiguationFromCEHandler, besides being a
  // message handler.
  single { OpenBookmarkIntentHandler() } binds arrayOf(MessageHandler::class, DisambiguationFromCEHandler::class)
  single { WeatherIntentHandler(get()) } bind MessageHandler::class
  single { ShowBookmarksIntentHandler(get(), get()) } bind MessageHandler::class
  single { OpenIntentHandler(get()) } bind MessageHandler::class

  // The desktop agents; each is a DesktopAppAgent, so the repository and the key code cache
  // collect it with getAll.
  single {
    // One BrowserAgent is also the InternalBrowserAgent and the WebAgentRouter. ClientCore
    // receives it as WebAgentRouter, and TranscriptionModeServiceImpl receives it as
    // InternalBrowserAgent. The three observe use cases are injected lazily, so they are resolved
    // only when the agent first reads them.
    BrowserAgent(
      sender = get(),
      deviceDataDao = get(),
      browserConnectionState = get(),
      messageHandlers = getAll<MessageHandler>().toSet(),
      processedOperations = get(),
      config = get(),
      nortadorServicesClient = get(),
      observeUserTranscriptionUseCase = inject(),
      observeTranscriptionModeUseCase = inject(),
      observeTranscriptionRenderUseCase = inject(),
      keyboardService = get(),
    )
  } binds arrayOf(DesktopAppAgent::class, InternalBrowserAgent::class, WebAgentRouter::class)
  // FeedbackAgent doubles as ObserveFeedbackUseCase and is also the feedbackDefaultAgent of
  // KeyEventProcessorImpl.
  single { FeedbackAgent(get(), get()) } binds arrayOf(DesktopAppAgent::class, ObserveFeedbackUseCase::class)
  single { HelpAgent(get(), get(), get(), get()) } bind DesktopAppAgent::class
  // OverlayAgent doubles as ObserveRCUEventsUseCase.
  single { OverlayAgent(get(), get()) } binds arrayOf(DesktopAppAgent::class, ObserveRCUEventsUseCase::class)
  single { VolumeAgent(get(), get(), get(), HostOS.hostOs) } bind DesktopAppAgent::class
  // UserGesturesAgent takes the host OS at creation and is also KeyEventProcessorImpl's
  // padActionDefaultAgent.
  single { UserGesturesAgent(get(), get(), HostOS.hostOs) } bind DesktopAppAgent::class
  single { RoutineClientAgent(get(), get()) } bind DesktopAppAgent::class
  single {
    // TranscriptionModeAgent is also ObserveTranscriptionRenderUseCase, which BrowserAgent injects
    // lazily. Two of its own arguments are lazy as well.
    TranscriptionModeAgent(get(), inject(), inject(), get())
  } binds arrayOf(DesktopAppAgent::class, ObserveTranscriptionRenderUseCase::class)

  single {
    // The repository receives the localization context flow itself, not its current value, so it
    // can follow later locale changes.
    UsageRecommendationRepoImpl(get<LocalizationService>().localizationContextFlow, get(), get(), get(), get())
  } bind UsageRecommendationRepo::class
}

/**
 * Shared by the app and metrics log layouts; failures inside it are logged to Logback rather than
 * cancelling the other layout's work.
 */
private val logbackCoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + LoggingCoroutineExceptionHandler(CoroutineExceptionHandler))

/**
 * All three arguments come from the scope by constructor parameter type; the parameters are
 * unused.
 */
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
 * Runs in a fresh scope on Dispatchers.Main that is not shared with other definitions. It reads
 * the RemoteConfig single.
 */
private fun createObserveTranscriptionModeUseCase(scope: Scope, params: ParametersHolder) =
    ObserveTranscriptionModeUseCaseImpl(
        remoteConfig = scope.get(),
        scope = CoroutineScope(Dispatchers.Main)
    )

/**
 * SOLO and NEMO build the same handler, and UNDEFINED throws when the handler is first resolved.
 * The when has no else branch, so a new ProductType value needs a branch here before the code
 * compiles.
 */
private fun createCoreSDKStateHandler(scope: Scope, params: ParametersHolder): CoreSDKStateHandler {
    return with(scope) {
        // The product type is read from storage on first resolution only. The single keeps
        // whichever handler was built at that point.
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            ProductType.SOLO,
            ProductType.NEMO -> CoreSDKStateHandler(
                internalBrowserAgent = get(),
                authProvider = get(),
                keyEventProcessor = get(),
                persistentConfigDao = get(),
                tokenDataDao = get(),
                coreClient = get(),
                agentRepository = get(),
                annotationsOverlayState = get(),
                spotlightOverlayState = get(),
                extendedTimersBL = get(),
                config = get(),
                shortcutService = get(),
                localizationService = get(),
                transcriptionService = get(),
                refreshToken = {
                    get<RestoreStateHook>().interruptDelay()
                }
            )

            // Thrown inside the definition, so resolving InternalStateHandler or
            // CoreSDKStateHandler fails while the product type is unset.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }
}

/**
 * Both layouts take the shared logbackCoroutineScope from the call site. This app layout also
 * takes ClientCore, so its first resolution builds the client core.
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
 * The metrics layout needs no ClientCore, so resolving it does not build the client core.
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
 * The literal has the same text as METRIC_PRODUCER_ID. The second argument comes from the scope by
 * the constructor's parameter type.
 */
private fun createDefaultAnalyticsLogger(scope: Scope, params: ParametersHolder) =
    DefaultAnalyticsLoggerImpl(
        "DesktopApp",
        scope.get(),
    )

/**
 * Every event interface bound to this object sends through the logger resolved here.
 */
private fun createDataPlatformEvents(scope: Scope, params: ParametersHolder) =
    DataPlatformEventsImpl(
        analyticsLogger = scope.get(),
    )

/**
 * InstantHelper takes its config from the scope. RefreshTokenProviderImpl and ShortcutHook both
 * receive this one instance.
 */
private fun createInstantHelper(scope: Scope, params: ParametersHolder) =
    InstantHelper(
        config = scope.get(),
    )

private fun createRefreshTokenProvider(scope: Scope, params: ParametersHolder) = RefreshTokenProviderImpl(
    tokenDao = scope.get(),
    helper = scope.get(),
    handler = scope.get(),
    instantHelper = scope.get()
)

/**
 * The key event processor comes in as a Lazy, so the tracker can be built before
 * KeyEventProcessor. Its IO scope uses a SupervisorJob, so one failed child does not cancel the
 * others.
 */
private fun createRecommendationMetricTracker(scope: Scope, params: ParametersHolder) =
    RecommendationMetricTrackerImpl(
        analyticsLogger = scope.get(),
        observeUserTranscriptionUseCase = scope.get(),
        keyEventProcessor = scope.inject<KeyEventProcessor>(),
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )

// Factories for the startup hooks, the RCU and screen watchers, the remote config and the agent repository.
private fun Scope.createHookComposite() =
    HookComposite(
        listOf(
            get<RestoreStateHook>(),
            CheckForUpdatesHook(
                get<StageConfig>(),
                get<UpdateService>(),
                get<RequestAttentionNotificationUseCase>(),
                get<StatusDiagnosticEvents>(),
                get<MsixInstallationInformation>(),
                get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds,
            ),
            FirmwareUpdatesSyncHook(
                get<StageConfig>(),
                get<RemoteConfig>(),
                get<FirmwareUpdateService>(),
                get<ObserveDongleConnectionStateUseCase>(),
                get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds,
            ),
            get<RCUFrozenCheckHook>(),
            get<ResourceUsageHook>(),
            get<ShortcutHook>(),
            get<FetchRemoteConfigHook>(),
            get<RCUBatteryLevelHook>(),
            get<SetMacOsStartupItemOneShotHook>(),
        )
    )

/**
 * The refresh token provider is resolved first, then StageConfig, and both go into the hook.
 */
private fun Scope.createRestoreStateHook() =
    get<RefreshTokenProvider>().let { refreshTokenProvider ->
        val config = get<StageConfig>()
        // authWorkerSchedule counts minutes, so a value of 5 becomes 300000 ms.
        val authWorkerPeriodMs = config.applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
        // This same hook instance is the first element of HookComposite and the one whose
        // interruptDelay CoreSDKStateHandler's refreshToken callback calls.
        RestoreStateHook(refreshTokenProvider, authWorkerPeriodMs)
    }

/**
 * The hook receives the processor's keyEventPropagator, a 30-second schedule (30000 ms), the
 * decorated RestartFunction, crash and thread-dump reporting, and an exit function that shows the
 * RCU-frozen dialog with ExitStatus.RcuFrozen.
 */
private fun Scope.createRcuFrozenCheckHook() =
    RCUFrozenCheckHook(
        get<KeyEventProcessor>().keyEventPropagator,
        scheduleTimeInMs = 30.seconds.inWholeMilliseconds,
        restartFunction = get<RestartFunction>(),
        usbStaticRemoteInfoProvider = get<USBStaticRemoteInfoProvider>(),
        crashReporter = get<CrashReporter>(),
        threadDumpRecorder = get<ThreadDumpRecorder>(),
        exitFunction = {
            AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE)
        }
    )

/**
 * Not a Scope extension, since it needs nothing from the graph. It gets the HostOS object itself
 * and its own IO scope.
 */
private fun createScreenResolutionWatcher() =
    ScreenResolutionWatcher(
        hostOs = HostOS,
        scope = CoroutineScope(Dispatchers.IO)
    )

/**
 * RemoteConfig combines the feature-flag service with the encrypted flag DAO. The key code cache,
 * speech, dice, firmware sync and transcription mode all read this one instance.
 */
private fun Scope.createRemoteConfig() =
    get<FeatureFlagsService>().let { featureFlagsService ->
        get<EncryptedFeatureFlagsDao>().let { encryptedFeatureFlagsDao ->
            RemoteConfig(featureFlagsService, encryptedFeatureFlagsDao)
        }
    }

/**
 * The hook gets RemoteConfig, StageConfig and the login state, all singles.
 */
private fun Scope.createFetchRemoteConfigHook() =
    get<RemoteConfig>().let { remoteConfig ->
        val stageConfig = get<StageConfig>()
        val loginStateUseCase = get<ObserveLoginStateUseCase>()
        FetchRemoteConfigHook(remoteConfig, stageConfig, loginStateUseCase)
    }

/**
 * The shortcut hook uses the login state and InstantHelper together with the shortcut service.
 */
private fun Scope.createShortcutHook() =
    ShortcutHook(
        get<ShortcutService>(),
        get<InstantHelper>(),
        get<ObserveLoginStateUseCase>(),
    )

/**
 * Scheduled every minute, which is 60000 ms.
 */
private fun Scope.createResourceUsageHook() =
    ResourceUsageHook(
        scheduleInMs = 1.minutes.inWholeMilliseconds
    )

/**
 * The first argument is a Lazy, typed by RCUBatteryLevelHook's constructor and resolved on first
 * read.
 */
private fun Scope.createRcuBatteryLevelHook() =
    RCUBatteryLevelHook(
        inject(), get<StageConfig>(), get<DongleState>()
    )

private fun Scope.createSetMacOsStartupItemOneShotHook() =
    SetMacOsStartupItemOneShotHook(get<ObserveMacOsStartupItemNotificationUseCase>())

/**
 * A MutableSharedFlow with default arguments has no replay and no buffer. emit suspends until
 * every current subscriber has taken the value, and with no subscribers the value is dropped.
 */
private fun Scope.createProcessedOperationsImpl() =
    ProcessedOperationsImpl(MutableSharedFlow())

private fun Scope.createAgentRepositoryImpl() =
    AgentRepositoryImpl(agents = getAll<DesktopAppAgent>())

/**
 * Builds the one client core from stored device data, the application config, auth, the agents and
 * key events. The stored product type picks a primary core for SOLO or a secondary core for NEMO,
 * which connects itself; any other type throws.
 */
private fun Scope.createClientCore(): ClientCore {
    val logger = KotlinLogging.logger {}

    // Device data is read once here. Its deviceId and alternateId go into the core, so later
    // changes in the DAO do not reach the core.
    val deviceData = get<DeviceDataDao>().get()
    val applicationConfig = get<StageConfig>().applicationConfig
    val authProvider = get<AuthProvider>()
    val agentRepository = get<AgentRepository>()
    // The request action from nortadorRestClient, written here with a receiver function type. Only
    // the NEMO branch uses it.
    val requestBuilder = get<suspend RequestBuilder.() -> Unit>()

    // distinctUntilChanged drops a key event equal to the one just before it. A run of identical
    // events reaches the core once, but a different event in between lets the next repeat through.
    val keyEventStream = KeyEventFlow(
        get<KeyEventProcessor>().keyEventPropagator.distinctUntilChanged()
    )
    // Logged at debug level only; the message lambda is evaluated only when debug is enabled.
    logger.debug { "Device ID for this client: ${deviceData.deviceId}" }
    logger.debug { "Generated alternate ID: ${deviceData.alternateId}" }

    // A fresh read of the stored product type, independent of the reads in the key mapper and the
    // state handler.
    val productType = get<PersistentConfigDao>().get().productType.getOrDefault()
    val core = when (productType) {
        ProductType.SOLO -> {
            // The primary core gets the upper-cased OS id, the app identity fields, the auth
            // stream as client ids, the device ids, the BrowserAgent as WebAgentRouter, both agent
            // streams, the key stream, the logger and the localization context flow.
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
                context = get<LocalizationService>().localizationContextFlow,
            )
        }

        ProductType.NEMO -> {
            // The secondary core takes a peer id stream in place of the app name, app version and
            // localization context. Its repeated lookups return the same singles as the locals
            // above.
            Nortador.secondary(
                HostOS.hostOs.id.uppercase(),
                get<StageConfig>().applicationConfig.deviceName,
                clientIdStream = get<AuthProvider>().authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                peerIdStream = get<PeerIdProvider>().peerIdStream,
                webAgentRouter = get<WebAgentRouter>(),
                agentStream = get<AgentRepository>().agentStream,
                foregroundAgentStream = get<AgentRepository>().foregroundAgentStream,
                keyEventStream = keyEventStream,
                analyticsLogger = get<AnalyticsLogger>(),
            ).apply {
                // connect runs in a coroutine launched on the core itself, so creation returns
                // before the connection completes. Each request built by the action carries the
                // bearer token and the cloud URL.
                launch { connect(requestBuilder) }
            }
        }

        else -> {
            // Reached for UNDEFINED or any other product type. It fails every lookup of ClientCore
            // and of everything that depends on it.
            throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }

    return core
}

/**
 * Gathers the key stream, the locale flow, an audio adapter, permission and dongle state,
 * transcription mode and remote config. The client core is left as a lambda.
 */
private fun Scope.createSpeechSessionManager(): SpeechSessionManager {
    val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
    val localizationContextFlow = get<LocalizationService>().localizationContextFlow
    // Windows records through WASAPIAudioStreamAdapter; other hosts use the
    // DefaultAudioStreamAdapter object.
    val adapter: AudioStreamAdapter = when (HostOS.hostOs) {
        OS.Windows -> WASAPIAudioStreamAdapter()
        else -> DefaultAudioStreamAdapter
    }
    val hasRecordPermissions = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
    // The value isConnected returns is taken once, at construction.
    val connected = get<DongleState>().isConnected()
    val observeTranscriptionModeUseCase = get<ObserveTranscriptionModeUseCase>()
    val remoteConfig = get<RemoteConfig>()
    // The first argument resolves ClientCore and casts it to PrimaryClientCore only when the
    // manager calls it, so the manager can be built before the core exists.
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

/**
 * Windows wraps a lazily built DefaultSoundEffectPlayer as a fallback; other hosts use the default
 * player directly.
 */
private fun createSoundEffectPlayer(): SoundEffectPlayer {
    return when (HostOS.hostOs) {
        OS.Windows -> {
            // lazy creates the fallback player only if WindowsSoundEffectPlayer reads it.
            WindowsSoundEffectPlayer(fallbackSoundEffectPlayer = lazy {
                DefaultSoundEffectPlayer()
            })
        }

        else -> {
            DefaultSoundEffectPlayer()
        }
    }
}

/**
 * macOS uses JVMMuteController; every other host takes the controller from
 * NativeMuteControllerProvider.
 */
private fun createNativeMuteController(): NativeMuteController {
    return when (HostOS.hostOs) {
        OS.MacOS -> {
            JVMMuteController()
        }
        else -> {
            //WASAPI And Linux
            NativeMuteControllerProvider.nativeMuteController
        }
    }
}

/**
 * Every host shares the provider's volume controller.
 */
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
    volumeStreamHelper = volumeHelper,
    muteStreamHelper = muteHelper
)

// This part of the module's declarations provides the factories for the desktop
// agents, text-to-speech pieces, and the login, logout and connection-state use cases,
// each resolving its dependencies from the Koin scope it is given.

private fun provideDateTimeProvider(koinScope: Scope, params: ParametersHolder): DateTimeProvider =
    DateTimeProvider()

/**
 * The three dependencies are resolved by constructor parameter type.
 */
private fun providePersonalityAgent(koinScope: Scope, params: ParametersHolder): PersonalityAgent =
    PersonalityAgent(koinScope.get(), koinScope.get(), koinScope.get())

/**
 * Each ring request builds a new JavaFX MediaPlayer from the value passed in.
 */
private fun provideTimerRinger(koinScope: Scope, params: ParametersHolder): TimerRinger =
    TimerRinger { file -> MediaPlayer(file)}

/**
 * Tickers run in their own scope on the Default dispatcher.
 */
private fun provideTickerFactory(koinScope: Scope, params: ParametersHolder): TickerFactory =
    TickerFactory(CoroutineScope(Dispatchers.Default))

/**
 * Timer logic runs in an app scope on the Main dispatcher. The ticker factory, resource provider
 * and sound player come from the scope.
 */
private fun provideExtendedTimersBl(koinScope: Scope, params: ParametersHolder): ExtendedTimersBL =
    ExtendedTimersBL(
        tickerFactory = koinScope.get(),
        timerResourceProvider = koinScope.get(),
        soundEffectPlayer = koinScope.get(),
        appScope = CoroutineScope(Dispatchers.Main),
    )

/**
 * One ExtendedTimersBL instance goes both into the inner ExtendedTimersAgent and into the wrapper,
 * so both act on the same timers.
 */
private fun provideDesktopAppExtendedTimersAgent(koinScope: Scope, params: ParametersHolder): DesktopAppExtendedTimersAgent {
    val sdkAgentExtendedTimersBl = koinScope.get<ExtendedTimersBL>()
    val coreApiAgentExtendedTimersAlertSystem = koinScope.get<AlertSystem>()
    // Json with ignoreUnknownKeys skips fields the target classes lack instead of throwing. The
    // handled keys are passed as name strings mapped from the KeyCode values.
    val extendedTimersAgent = ExtendedTimersAgent(
        timersBl = sdkAgentExtendedTimersBl,
        timersAlertSystem = coreApiAgentExtendedTimersAlertSystem,
        json = Json { ignoreUnknownKeys = true },
        backgroundScope = CoroutineScope(Dispatchers.Default),
        timerResourceProvider = koinScope.get(),
        handledKeysForTimerRing = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map(KeyCode::name),
        agentName = "OriginTimer",
        agentVersion = "1.3.2"
    )
    return DesktopAppExtendedTimersAgent(
        extendedTimersAgent = extendedTimersAgent,
        extendedTimersBL = sdkAgentExtendedTimersBl
    )
}

/**
 * The getter resolves ClientCore each time it is read, not when the use case is built, so
 * ClientCore only has to be resolvable once the render stream is first requested.
 */
private fun provideCoreRenderRequestsUseCase(koinScope: Scope, params: ParametersHolder): ObserveCoreRenderRequestsUseCase =
    object : ObserveCoreRenderRequestsUseCase {
        override val coreRenderRequests: Flow<Render> get() = koinScope.get<ClientCore>().renderStream
    }

/**
 * The TTS endpoint is the ttsUrl of the stage's environment config.
 */
private fun provideNortadorTts(koinScope: Scope, params: ParametersHolder): NortadorTtsImpl =
    NortadorTtsImpl(nortadorTtsUrl = koinScope.get<StageConfig>().environmentConfig.ttsUrl)

/**
 * Both lambdas are evaluated on each call. The token comes from TokenDataDao and error throws
 * IllegalStateException "Token not available" when it is null; the language tag comes from the
 * current value of the localization context.
 */
private fun provideTextToSpeechRepository(koinScope: Scope, params: ParametersHolder): TextToSpeechRepositoryImpl =
    TextToSpeechRepositoryImpl(
        service = koinScope.get(),
        accessToken = { koinScope.get<TokenDataDao>().get().accessToken ?: error("Token not available") },
        languageTag = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale }
    )

/**
 * Wraps the repository single resolved by its interface.
 */
private fun provideJvmTextToSpeechPlayableFactory(koinScope: Scope, params: ParametersHolder): JvmTextToSpeechPlayableFactory =
    JvmTextToSpeechPlayableFactory(koinScope.get<TextToSpeechRepository>())

/**
 * Wraps the playable factory resolved by its interface.
 */
private fun provideTextToSpeechPlayer(koinScope: Scope, params: ParametersHolder): TextToSpeechPlayerImpl =
    TextToSpeechPlayerImpl(koinScope.get<TextToSpeechPlayableFactory>())

private fun provideTextToSpeechAgent(koinScope: Scope, params: ParametersHolder): TextToSpeechAgent =
    TextToSpeechAgent(koinScope.get())

/**
 * inject() returns a Lazy, so the refresh token provider is resolved only on first use rather than
 * when this use case is created, unlike the eager get() for the DAO.
 */
private fun provideObserveLoginStateUseCase(koinScope: Scope, params: ParametersHolder): ObserveLoginStateUseCaseImpl =
    ObserveLoginStateUseCaseImpl(
        tokenDataDao = koinScope.get(),
        refreshTokenProvider = koinScope.inject(),
        coroutineScope = CoroutineScope(Dispatchers.Default),
    )

private fun provideObserveConnectionStateCircuitBreakerUseCase(koinScope: Scope, params: ParametersHolder): ObserveConnectionStateCircuitBreakerUseCaseImpl =
    ObserveConnectionStateCircuitBreakerUseCaseImpl()

/**
 * Observes the client core with the circuit breaker single, on its own Default scope. Resolving it
 * builds ClientCore.
 */
private fun provideObserveConnectionStateUseCase(koinScope: Scope, params: ParametersHolder): ObserveConnectionStateUseCaseImpl =
    ObserveConnectionStateUseCaseImpl(
        clientCore = koinScope.get(),
        scope = CoroutineScope(Dispatchers.Default),
        circuitBreaker = koinScope.get(),
    )

private fun provideObserveUserInputErrorEvents(koinScope: Scope, params: ParametersHolder): ObserveUserInputErrorEventsImpl =
    ObserveUserInputErrorEventsImpl()

/**
 * The dongle state runs background work in its own Default scope and reads peer ids from the
 * PeerIdProvider single.
 */
private fun provideDongleState(koinScope: Scope, params: ParametersHolder): DongleState =
    DongleState(
        peerIdProvider = koinScope.get(),
        backgroundCoroutineScope = CoroutineScope(Dispatchers.Default)
    )

private fun provideReminderAgent(koinScope: Scope, params: ParametersHolder): ReminderAgent =
    ReminderAgent()

/**
 * The login opener takes three scope dependencies, among them OAuth2Helper. The logout opener
 * below uses the same helper and wrapper.
 */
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

// Koin factory helpers that build the screen, permission, dongle, server and crash-reporting
// objects, each from the dependencies it fetches from the scope.

private fun createOpenPrivacyPolicyPageImpl(scope: Scope, parameters: ParametersHolder): OpenPrivacyPolicyPageImpl {
    return OpenPrivacyPolicyPageImpl(scope.get<DesktopWrapper>())
}

private fun createOpenDiagnosticPageImpl(scope: Scope, parameters: ParametersHolder): OpenDiagnosticPageImpl {
    // The diagnostic page opener needs StageConfig, so it cannot resolve before a region is
    // stored.
    return OpenDiagnosticPageImpl(scope.get<StageConfig>(), scope.get<DesktopWrapper>())
}

private fun createOpenTermsAndConditionsPageImpl(scope: Scope, parameters: ParametersHolder): OpenTermsAndConditionsPageImpl {
    return OpenTermsAndConditionsPageImpl(scope.get<DesktopWrapper>())
}

private fun createOpenTeacherToolkitPageImpl(scope: Scope, parameters: ParametersHolder): OpenTeacherToolkitPageImpl {
    // The toolkit page opener also uses the cloud REST client, besides the wrapper and config.
    return OpenTeacherToolkitPageImpl(
        desktopWrapper = scope.get<DesktopWrapper>(),
        config = scope.get<StageConfig>(),
        nortadorRestServicesClient = scope.get<NortadorRestServicesClient>()
    )
}

private fun createOpenInstallDriverImpl(scope: Scope, parameters: ParametersHolder): OpenInstallDriverImpl {
    // Driver installation goes through the platform USBDriverInstaller chosen in usbSdk.
    return OpenInstallDriverImpl(scope.get<USBDriverInstaller>())
}

private fun createOpenReminderLinkImpl(scope: Scope, parameters: ParametersHolder): OpenReminderLinkImpl {
    return OpenReminderLinkImpl(scope.get<DesktopWrapper>())
}

private fun createOpenGetBrowserExtensionPageImpl(scope: Scope, parameters: ParametersHolder): OpenGetBrowserExtensionPageImpl {
    return OpenGetBrowserExtensionPageImpl(
        desktopWrapper = scope.get<DesktopWrapper>(),
        scope.get<StageConfig>()
    )
}

/**
 * Picks a macOS or Windows opener, or a dummy for other hosts, then wraps it with the restart
 * reminder use case.
 */
private fun createOpenAccessibilitySettingsReminderDecorator(scope: Scope, parameters: ParametersHolder): OpenAccessibilitySettingsReminderDecorator {
    val openAccessibilitySettings: OpenAccessibilitySettings = when (HostOS.hostOs) {
        OS.MacOS -> OpenMacAccessibilitySettings(
            desktopWrapper = scope.get<DesktopWrapper>(),
        )

        OS.Windows -> OpenWindowsAccessibilitySettings(
            desktopWrapper = scope.get<DesktopWrapper>(),
        )

        else -> OpenAccessibilitySettingsDummy(hostOS = HostOS.hostOs)
    }
    return OpenAccessibilitySettingsReminderDecorator(
        openAccessibilitySettings = openAccessibilitySettings,
        accessibilityPermissionsRestartReminderUseCase = scope.get<AccessibilityPermissionsRestartReminderUseCase>(),
    )
}

private fun createObserveWidgetCommandsUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveWidgetCommandsUseCaseImpl {
    return ObserveWidgetCommandsUseCaseImpl()
}

/**
 * macOS checks and requests microphone permission through the native permission helpers; other
 * hosts use GrantedMicrophoneAccessUseCase.
 */
private fun createObserveMicrophonePermissionsStateUseCase(scope: Scope, parameters: ParametersHolder): ObserveMicrophonePermissionsStateUseCase {
    return when (HostOS.hostOs) {
        OS.MacOS ->
            MacMicrophoneAccessUseCase(
                desktopWrapper = scope.get<DesktopWrapper>(),
                getPermissionStatus = GetPermissionStatus(),
                requestAccessForPermissionType = RequestAccessForPermissionType(),
                getMacOSVersion = GetMacOSVersion()
            )

        else -> GrantedMicrophoneAccessUseCase()
    }
}

private fun createObserveDongleConnectionStateUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveDongleConnectionStateUseCaseImpl {
    // Wraps the DongleState single, the same one SpeechSessionManager and the battery hook read.
    return ObserveDongleConnectionStateUseCaseImpl(scope.get<DongleState>())
}

private fun createObserveLocalServerErrorsImpl(scope: Scope, parameters: ParametersHolder): ObserveLocalServerErrorsImpl {
    return ObserveLocalServerErrorsImpl()
}

/**
 * Only UnsatisfiedLinkError is caught. Any other failure propagates without the logs being zipped
 * or reported.
 */
private fun createSoloUIHelper(scope: Scope, parameters: ParametersHolder): SoloUIHelper {
    return try {
        SoloUIHelper()
    } catch (ex: UnsatisfiedLinkError) {
        // The native helper failed to load: report the error together with the zipped logs, then rethrow
        val logsDirectoryPackager = scope.get<LogsDirectoryPackager>()
        // A fresh temp file with the logs- prefix and the .zip suffix, in the system temp
        // directory, receives the zipped logs.
        val logsZipFile = File.createTempFile("logs-", ".zip")
        logsDirectoryPackager.zipLogs(logsZipFile)

        // Reports straight to CrashReporter.instance rather than through the graph; this is the
        // same object the CrashReporter single returns.
        CrashReporter.instance.captureExceptionWithLogs(ex, logsZipFile.absolutePath)

        // Rethrowing makes the lookup of SoloUIHelper, and of the view helper that wraps it, fail
        // with the original error.
        throw ex
    }
}

private fun createSoloGetApplicationName(scope: Scope, parameters: ParametersHolder): SoloGetApplicationName {
    // The application name comes from StageConfig.
    return SoloGetApplicationName(scope.get<StageConfig>())
}

/**
 * The view-level SoloUIHelper shares its simple name with the native
 * org.nortador.solouihelper.SoloUIHelper. It is fully qualified here to keep the two apart, and it
 * wraps the native one.
 */
private fun createViewSoloUIHelper(scope: Scope, parameters: ParametersHolder): org.nortador.desktopapp.view.SoloUIHelper {
    return org.nortador.desktopapp.view.SoloUIHelper(
        helper = scope.get<SoloUIHelper>(),
        getApplicationName = scope.get<GetApplicationName>(),
    )
}

private fun createGetSoloApplicationScreen(scope: Scope, parameters: ParametersHolder): GetSoloApplicationScreen {
    // Screen lookup depends only on the host OS.
    return GetSoloApplicationScreen(hostOs = HostOS.hostOs)
}

private fun createAccessibilityPermissions(scope: Scope, parameters: ParametersHolder): AccessibilityPermissions {
    return AccessibilityPermissions(os = HostOS.hostOs)
}

private fun createObserveAccessibilityPermissionsUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveAccessibilityPermissionsUseCaseImpl {
    // Observes accessibility permissions on a fresh scope using the Main dispatcher.
    return ObserveAccessibilityPermissionsUseCaseImpl(
        scope.get<AccessibilityPermissions>(),
        CoroutineScope(Dispatchers.Main)
    )
}

private fun createSoloAppWrapper(scope: Scope, parameters: ParametersHolder): SoloAppWrapper {
    return SoloAppWrapper(
        desktopWrapper = scope.get<DesktopWrapper>(),
    )
}

private fun createCrashReporter(scope: Scope, parameters: ParametersHolder): CrashReporter {
    return CrashReporter.instance
}

private fun createThreadDumpRecorder(scope: Scope, parameters: ParametersHolder): ThreadDumpRecorder {
    return ThreadDumpRecorder()
}

private fun createGetDeviceId(scope: Scope, parameters: ParametersHolder): GetDeviceId {
    // Device ids are read through the DeviceDataDao single.
    return GetDeviceId(deviceDataDao = scope.get<DeviceDataDao>())
}

private fun createCrashReporterPostInitializationSetup(scope: Scope, parameters: ParametersHolder): CrashReporterPostInitializationSetup {
    // Ties the crash reporter to the device id source; both come from the scope.
    return CrashReporterPostInitializationSetup(
        scope.get<CrashReporter>(),
        scope.get<GetDeviceId>()
    )
}

// Factory functions that build several desktop services from the dependency container,
// choosing platform-specific implementations where the host operating system requires them.

private fun Scope.createTranscriptionService(parameters: ParametersHolder): TranscriptionServiceImpl =
    TranscriptionServiceImpl(inject(mode = LazyThreadSafetyMode.SYNCHRONIZED))

/**
 * Only Windows checks the RCU connection, against the USB provider and dongle state and in its own
 * Default scope. macOS and Linux get the dummy.
 */
private fun Scope.createRcuConnectionCheckService(parameters: ParametersHolder): RCUConnectionCheckService {
    val service: RCUConnectionCheckService = when (HostOS.hostOs) {
        OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
        OS.Windows -> {
            // Resolving the Windows checker builds USBProvider and everything it depends on.
            val provider = get<USBProvider>()
            WindowsRCUConnectionCheckServiceImpl(
                provider,
                get<ObserveDongleConnectionStateUseCase>(),
                CoroutineScope(Dispatchers.Default)
            )
        }
        else -> DummyRCUConnectionCheckServiceImpl()
    }
    return service
}

/**
 * Picks the host's restart function, each built from StageConfig, and wraps it in the decorator
 * together with the quit-or-restart broadcast.
 */
private fun Scope.createRestartFunctionNotificationDecorator(parameters: ParametersHolder): RestartFunctionNotificationDecorator {
    val function: BaseRestartFunction = when (HostOS.hostOs) {
        OS.MacOS -> MacRestartFunction(get<StageConfig>())
        OS.Windows -> WindowsRestartFunction(get<StageConfig>())
        else -> BaseRestartFunction(get<StageConfig>())
    }
    return RestartFunctionNotificationDecorator(function, get<QuitOrRestartBroadcastUseCase>())
}

private fun Scope.createMsixInstallationInformation(parameters: ParametersHolder): MsixInstallationInformationImpl =
    MsixInstallationInformationImpl()

private fun Scope.createUpdateServiceCompanion(parameters: ParametersHolder): UpdateServiceCompanion {
    val companion: UpdateServiceCompanion = when (HostOS.hostOs) {
        // macOS passes true and has no lazy check.
        OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(true)
        // On Windows the flag is false, and whether updates are forced (an MSIX installation that
        // does not update itself) is resolved lazily, so the check runs only when the companion
        // first needs it.
        OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
            false,
            // Resolved on first use, blocking until the installation check completes
            lazy {
                runBlocking {
                    isInstalledNotAutoUpdatable(this@createUpdateServiceCompanion)
                }
            }
        )
        // Linux gets a dummy companion. The when lists MacOS, Windows and Linux with no else, so a
        // new OS value needs a branch here.
        OS.Linux -> UpdateServiceCompanionDummyImpl()
    }
    return companion
}

/**
 * Resolves the config, the client, the decorated restart function, the version metadata DAO and
 * the companion, in that order.
 */
private fun Scope.createUpdateService(parameters: ParametersHolder): UpdateServiceImpl {
    val config = get<StageConfig>()
    val client = get<HttpClient>()
    val function = get<RestartFunction>()
    val dao = get<ApplicationVersionMetaDataDao>()
    return UpdateServiceImpl(config, client, function, dao, get<UpdateServiceCompanion>())
}

/**
 * Chrome, Chromium and Edge, in that order, each with the shared AppDirs and the host OS.
 */
private fun Scope.createBrowserApplications(parameters: ParametersHolder): BrowserApplications =
    BrowserApplications(
        listOf<BaseBrowserApplication>(
            ChromeBrowserApplication(get<AppDirs>(), HostOS.hostOs),
            ChromiumBrowserApplication(get<AppDirs>(), HostOS.hostOs),
            EdgeBrowserApplication(get<AppDirs>(), HostOS.hostOs)
        )
    )

/**
 * Needs BrowserApplicationService, which in turn needs BrowserLookup; all three share the
 * BrowserApplications single.
 */
private fun Scope.createBrowserSetForegroundService(parameters: ParametersHolder): BrowserSetForegroundServiceImpl {
    val hostOs = HostOS.hostOs
    val applications = get<BrowserApplications>()
    return BrowserSetForegroundServiceImpl(hostOs, applications, get<BrowserApplicationService>())
}

/**
 * The browser config persists in the preferences storage from startupModule.
 */
private fun Scope.createBrowserApplicationConfigDao(parameters: ParametersHolder): BrowserApplicationConfigDaoModernImpl =
    BrowserApplicationConfigDaoModernImpl(get<PreferencesFileStorage>())

private fun Scope.createBrowserLookup(parameters: ParametersHolder): BrowserLookupImpl =
    BrowserLookupImpl(get<BrowserApplications>(), HostOS.hostOs)

private fun Scope.createBrowserApplicationService(parameters: ParametersHolder): BrowserApplicationServiceImpl {
    val dao = get<BrowserApplicationConfigDao>()
    val applications = get<BrowserApplications>()
    return BrowserApplicationServiceImpl(dao, applications, get<BrowserLookup>())
}

/**
 * The fourth argument is a synchronized Lazy typed by the constructor, and the empty lambda is a
 * no-op callback. The last lambda resolves RestartFunction and ObserveRestartErrorUseCase only
 * when it runs.
 */
private fun Scope.createLocalizationService(parameters: ParametersHolder): LocalizationServiceImpl {
    val localeDao = get<LocaleDao>()
    val regionDao = get<RegionDao>()
    val client = get<NortadorRestServicesClient>()
    return LocalizationServiceImpl(
        localeDao,
        regionDao,
        client,
        inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
        {},
        {
            // Restart the application; report the failure if the restart cannot be performed
            runCatching { get<RestartFunction>().execute() }
                .onFailure { get<ObserveRestartErrorUseCase>().triggerNotifyRestartError() }
        }
    )
}

// Koin factory functions that build the firmware, USB, diagnostics, screen
// capture and dice services from the Koin scope.
private fun createFirmwareUpdateService(koinScope: Scope, parametersHolder: ParametersHolder) =
    FirmwareUpdateServiceImpl(
        scope = CoroutineScope(Dispatchers.IO),
        config = koinScope.get(),
        httpClient = koinScope.get(),
        firmwareVersionMetaDataDao = koinScope.get(),
        firmwareUpdateManager = koinScope.get()
    )

/**
 * appDataFolder is the datadir Koin property, the same directory the storage singles use.
 */
private fun createOriginFirmwareUpdateManager(koinScope: Scope, parametersHolder: ParametersHolder) =
    OriginFirmwareUpdateManager(
        usbProvider = koinScope.get(),
        usbRemoteInfoProvider = koinScope.get(),
        appDataFolder = koinScope.getProperty("datadir"),
        firmwareVersionMetaDataDao = koinScope.get(),
    )

private fun createQuitOrRestartBroadcastUseCase(koinScope: Scope, parametersHolder: ParametersHolder) =
    QuitOrRestartBroadcastUseCaseImpl()

/**
 * The system provider reads StageConfig, localization and device data from the scope.
 */
private fun createOriginSystemProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginSystemProvider {
    return OriginSystemProvider(
        stageConfig = koinScope.get(),
        localizationService = koinScope.get(),
        deviceDataDao = koinScope.get()
    )
}

/**
 * User details come from the connection state and login state singles.
 */
private fun createOriginUserProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginUserProvider {
    return OriginUserProvider(
        observeConnectionStateUseCase = koinScope.get(),
        observeLoginState = koinScope.get()
    )
}

private fun createOriginRcuProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginRCUProvider {
    return OriginRCUProvider(
        remoteInfo = koinScope.get()
    )
}

/**
 * The dongle provider combines the dongle connection use case with the remote info from the scope.
 */
private fun createOriginDongleProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginDongleProvider {
    return OriginDongleProvider(
        observeDongleConnectionStateUseCase = koinScope.get(),
        remoteInfo = koinScope.get()
    )
}

/**
 * Shares the GetProxyConfiguration single with the HttpClient.
 */
private fun createOriginProxyConfigurationProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginProxyConfigurationProvider {
    return OriginProxyConfigurationProvider(koinScope.get<GetProxyConfiguration>())
}

/**
 * Nine checkers, in the order listed, each taking its provider or use case from the scope by
 * constructor parameter type. SpeedChecker also gets the constants 3000 and 5000 and the proxy
 * configuration provider.
 */
private fun createDiagnosticsRunner(koinScope: Scope, parametersHolder: ParametersHolder): DiagnosticsRunner {
    return DiagnosticsRunner(
        listOf(
            SystemDetailsChecker(koinScope.get()),
            OriginPermissionChecker(
                observeAccessibilityPermissionsUseCase = koinScope.get(),
                observeMicrophonePermissionsStateUseCase = koinScope.get()
            ),
            NortadorWhitelistChecker(koinScope.get()),
            AWSWhitelistChecker(koinScope.get()),
            ChromeExtensionChecker(koinScope.get()),
            SpeedChecker(
                timeBetweenTimeouts = 3000L,
                originUrlMaxDelay = 5000L,
                proxyConfigurationProvider = koinScope.get()
            ),
            NortadorUserChecker(koinScope.get()),
            DongleChecker(koinScope.get()),
            RCUChecker(koinScope.get())
        )
    )
}

private fun createScreenCapture(
    koinScope: Scope,
    parametersHolder: ParametersHolder
): ScreenCaptureImpl {
    // Gets the HostOS object, not hostOs, plus one dependency from the scope.
    return ScreenCaptureImpl(koinScope.get(), HostOS)
}

private fun createSoloScreenCaptureHelper(
    koinScope: Scope,
    parametersHolder: ParametersHolder
): SoloScreenCaptureHelper {
    return SoloScreenCaptureHelper()
}

private fun createScreenCaptureUseCase(
    koinScope: Scope,
    parametersHolder: ParametersHolder
): ScreenCaptureUseCaseImpl {
    // The language tag lambda reads the locale from the current localization context at each call.
    return ScreenCaptureUseCaseImpl(
        koinScope.get(),
        languageTag = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale }
    )
}

/**
 * Only macOS opens the real screen-capture settings; other hosts get a dummy.
 */
private fun createOpenScreenCaptureSettings(koinScope: Scope, parametersHolder: ParametersHolder): OpenScreenCaptureSettings =
    when (HostOS.hostOs) {
        OS.MacOS -> OpenMacScreenCaptureSettings(
            desktopWrapper = koinScope.get<DesktopWrapper>()
        )
        else -> OpenScreenCaptureSettingsDummy(HostOS.hostOs)
    }

/**
 * The dice agent gets the show and hide use cases, RemoteConfig, one more dependency from the
 * scope and a Json that ignores unknown keys.
 */
private fun createDiceAgent(koinScope: Scope, parametersHolder: ParametersHolder): DiceAgent {
    val showDice = koinScope.get<ShowDiceUseCase>()
    val hideDice = koinScope.get<HideDiceUseCase>()
    val remoteConfig = koinScope.get<RemoteConfig>()
    return DiceAgent(showDice, hideDice, remoteConfig, koinScope.get(), Json { ignoreUnknownKeys = true })
}
