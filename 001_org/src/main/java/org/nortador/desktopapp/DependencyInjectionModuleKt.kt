package org.nortador.desktopapp

import io.ktor.client.HttpClient

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import net.harawata.appdirs.AppDirs
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

// Factory functions that build several desktop services from the dependency container,
// choosing platform-specific implementations where the host operating system requires them.

private fun Scope.createTranscriptionService(parameters: ParametersHolder): TranscriptionServiceImpl =
    TranscriptionServiceImpl(inject(mode = LazyThreadSafetyMode.SYNCHRONIZED))

private fun Scope.createRcuConnectionCheckService(parameters: ParametersHolder): RCUConnectionCheckService {
    // Only Windows gets a real check that needs a USB provider; every other host gets the dummy
    // implementation.
    val service: RCUConnectionCheckService = when (HostOS.hostOs) {
        OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
        OS.Windows -> {
            val provider = get<USBProvider>()
            // Each call builds a new coroutine scope on the default dispatcher, and this service
            // is its only holder.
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

private fun Scope.createRestartFunctionNotificationDecorator(parameters: ParametersHolder): RestartFunctionNotificationDecorator {
    // Picks the restart implementation from the host OS; any OS other than macOS and Windows falls
    // back to the base implementation.
    val function: BaseRestartFunction = when (HostOS.hostOs) {
        OS.MacOS -> MacRestartFunction(get<StageConfig>())
        OS.Windows -> WindowsRestartFunction(get<StageConfig>())
        else -> BaseRestartFunction(get<StageConfig>())
    }
    // Every restart goes through the notification decorator together with the quit-or-restart
    // broadcast use case.
    return RestartFunctionNotificationDecorator(function, get<QuitOrRestartBroadcastUseCase>())
}

/**
 * Builds a new instance with no dependencies on each call.
 */
private fun Scope.createMsixInstallationInformation(parameters: ParametersHolder): MsixInstallationInformationImpl =
    MsixInstallationInformationImpl()

private fun Scope.createUpdateServiceCompanion(parameters: ParametersHolder): UpdateServiceCompanion {
    val companion: UpdateServiceCompanion = when (HostOS.hostOs) {
        // On macOS the flag is true and no installation check is passed.
        OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(true)
        // On Windows the flag is false, and whether this is an MSIX installation is resolved
        // lazily, so the check runs only when the companion first needs it.
        OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
            false,
            // Resolved on first use, blocking until the installation check completes
            lazy {
                // Blocks the thread that first reads the lazy value until the installation check
                // finishes; later reads reuse the cached result without running the check again.
                runBlocking {
                    get<MsixInstallationInformationImpl>().isMsixInstallation()
                }
            }
        )
        // The when has no else branch, so adding a new value to OS fails to compile here until
        // that value gets a branch.
        OS.Linux -> UpdateServiceCompanionDummyImpl()
    }
    return companion
}

private fun Scope.createUpdateService(parameters: ParametersHolder): UpdateServiceImpl {
    val config = get<StageConfig>()
    val client = get<HttpClient>()
    // Resolved as the RestartFunction interface, so any binding for that type is used here.
    val function = get<RestartFunction>()
    val dao = get<ApplicationVersionMetaDataDao>()
    return UpdateServiceImpl(config, client, function, dao, get<UpdateServiceCompanion>())
}

/**
 * The list holds Chrome, Chromium and Edge, and each entry receives the same host OS and
 * application directories.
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
 * The host OS is read once and passed in, so this service does not look it up itself.
 */
private fun Scope.createBrowserSetForegroundService(parameters: ParametersHolder): BrowserSetForegroundServiceImpl {
    val hostOs = HostOS.hostOs
    val applications = get<BrowserApplications>()
    return BrowserSetForegroundServiceImpl(hostOs, applications, get<BrowserApplicationService>())
}

private fun Scope.createBrowserApplicationConfigDao(parameters: ParametersHolder): BrowserApplicationConfigDaoModernImpl =
    BrowserApplicationConfigDaoModernImpl(get<PreferencesFileStorage>())

private fun Scope.createBrowserLookup(parameters: ParametersHolder): BrowserLookupImpl =
    BrowserLookupImpl(get<BrowserApplications>(), HostOS.hostOs)

/**
 * Resolves the DAO and lookup through their interfaces, so whatever is bound to those types is
 * used.
 */
private fun Scope.createBrowserApplicationService(parameters: ParametersHolder): BrowserApplicationServiceImpl {
    val dao = get<BrowserApplicationConfigDao>()
    val applications = get<BrowserApplications>()
    return BrowserApplicationServiceImpl(dao, applications, get<BrowserLookup>())
}

/**
 * The last two constructor arguments are callbacks: the first does nothing, and the second
 * restarts the application.
 */
private fun Scope.createLocalizationService(parameters: ParametersHolder): LocalizationServiceImpl {
    val localeDao = get<LocaleDao>()
    val regionDao = get<RegionDao>()
    val client = get<NortadorRestServicesClient>()
    // The fourth argument is injected lazily with synchronized initialization, so it is resolved
    // once on first use even across threads.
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
