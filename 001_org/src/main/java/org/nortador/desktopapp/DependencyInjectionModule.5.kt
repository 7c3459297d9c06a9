package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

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
 * The auth worker schedule is configured in minutes; for example 15 becomes 900000 ms passed to
 * RestoreStateHook.
 */
private fun Scope.createRestoreStateHook() =
    get<RefreshTokenProvider>().let { refreshTokenProvider ->
        val config = get<StageConfig>()
        val authWorkerPeriodMs = config.applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
        RestoreStateHook(refreshTokenProvider, authWorkerPeriodMs)
    }

/**
 * The RCU counts as frozen after 30 seconds, passed as 30000 ms; the exit dialog is built lazily
 * by the provider lambda, so AppErrorExit runs only when the hook invokes it after confirmation.
 */
private fun Scope.createRcuFrozenCheckHook() =
    RCUFrozenCheckHook(
        get<KeyEventProcessor>().keyEventPropagator,
        frozenPeriodMs = 30.seconds.inWholeMilliseconds,
        restartFunction = get<RestartFunction>(),
        usbStaticRemoteInfoProvider = get<USBStaticRemoteInfoProvider>(),
        crashReporter = get<CrashReporter>(),
        threadDumpRecorder = get<ThreadDumpRecorder>(),
        onConfirmListenerProvider = {
            AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE)
        }
    )

/**
 * Builds a new CoroutineScope on Dispatchers.IO each call, with no parent job, so nothing here
 * cancels the watcher's work; whoever owns the returned watcher is the only one able to stop it.
 */
private fun createScreenResolutionWatcher() =
    ScreenResolutionWatcher(
        hostOS = HostOS,
        scope = CoroutineScope(Dispatchers.IO)
    )

/**
 * Both dependencies are resolved before RemoteConfig is built, so a missing FeatureFlagsService or
 * EncryptedFeatureFlagsDao fails here at creation.
 */
private fun Scope.createRemoteConfig() =
    get<FeatureFlagsService>().let { featureFlagsService ->
        get<EncryptedFeatureFlagsDao>().let { encryptedFeatureFlagsDao ->
            RemoteConfig(featureFlagsService, encryptedFeatureFlagsDao)
        }
    }

/**
 * RemoteConfig is fetched from the container, so this hook and FirmwareUpdatesSyncHook share
 * whatever instance its definition yields.
 */
private fun Scope.createFetchRemoteConfigHook() =
    get<RemoteConfig>().let { remoteConfig ->
        val stageConfig = get<StageConfig>()
        val loginStateUseCase = get<ObserveLoginStateUseCase>()
        FetchRemoteConfigHook(remoteConfig, stageConfig, loginStateUseCase)
    }

private fun Scope.createShortcutHook() =
    ShortcutHook(
        get<ShortcutService>(),
        get<InstantHelper>(),
        get<ObserveLoginStateUseCase>(),
    )

/**
 * Resource usage is sampled once per minute, 60000 ms.
 */
private fun Scope.createResourceUsageHook() =
    ResourceUsageHook(
        updateIntervalInMilliseconds = 1.minutes.inWholeMilliseconds
    )

/**
 * The first argument is a Koin lazy inject(), so its dependency is resolved on first use rather
 * than when this hook is created.
 */
private fun Scope.createRcuBatteryLevelHook() =
    RCUBatteryLevelHook(
        inject(), get<StageConfig>(), get<DongleState>()
    )

private fun Scope.createSetMacOsStartupItemOneShotHook() =
    SetMacOsStartupItemOneShotHook(get<ObserveMacOsStartupItemNotificationUseCase>())

/**
 * A MutableSharedFlow() with default arguments has no replay and no buffer, so emits suspend until
 * collectors take them and late subscribers miss earlier operations.
 */
private fun Scope.createProcessedOperationsImpl() =
    ProcessedOperationsImpl(MutableSharedFlow())

/**
 * getAll collects every DesktopAppAgent definition in the container; if none are declared the
 * repository gets an empty list rather than failing.
 */
private fun Scope.createAgentRepositoryImpl() =
    AgentRepositoryImpl(agents = getAll<DesktopAppAgent>())
