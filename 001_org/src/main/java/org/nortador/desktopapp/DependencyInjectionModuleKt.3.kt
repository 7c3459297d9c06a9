package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginProxyConfigurationProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.solouihelper.SoloScreenCaptureHelper

// Koin factory functions that build the firmware, USB, diagnostics, screen
// capture and dice services from the Koin scope.
private fun createFirmwareUpdateService(koinScope: Scope, parametersHolder: ParametersHolder) =
    FirmwareUpdateServiceImpl(
        scope = CoroutineScope(Dispatchers.IO),
        stageConfig = koinScope.get(),
        httpClient = koinScope.get(),
        firmwareVersionMetaDataDao = koinScope.get(),
        firmwareUpdateManager = koinScope.get()
    )

/**
 * The origin folder comes from the Koin property "datadir", not from a bean, so that property must
 * be set before this factory runs or getProperty fails.
 */
private fun createOriginFirmwareUpdateManager(koinScope: Scope, parametersHolder: ParametersHolder) =
    OriginFirmwareUpdateManager(
        usbProvider = koinScope.get(),
        usbRemoteInfoProvider = koinScope.get(),
        originFolder = koinScope.getProperty("datadir"),
        firmwareVersionMetaDataDao = koinScope.get(),
    )

/**
 * Has no dependencies; the scope and parameters are taken only to match the shared factory
 * signature.
 */
private fun createQuitOrRestartBroadcastUseCase(koinScope: Scope, parametersHolder: ParametersHolder) =
    QuitOrRestartBroadcastUseCaseImpl()

private fun createOriginSystemProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginSystemProvider {
    return OriginSystemProvider(
        stageConfig = koinScope.get(),
        localizationService = koinScope.get(),
        deviceDataDao = koinScope.get()
    )
}

private fun createOriginUserProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginUserProvider {
    return OriginUserProvider(
        observeConnectionStateUseCase = koinScope.get(),
        observeLoginStateUseCase = koinScope.get()
    )
}

private fun createOriginRcuProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginRCUProvider {
    return OriginRCUProvider(
        usbRemoteInfoProvider = koinScope.get()
    )
}

private fun createOriginDongleProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginDongleProvider {
    return OriginDongleProvider(
        observeDongleConnectionStateUseCase = koinScope.get(),
        usbRemoteInfoProvider = koinScope.get()
    )
}

private fun createOriginProxyConfigurationProvider(koinScope: Scope, parametersHolder: ParametersHolder): OriginProxyConfigurationProvider {
    // The explicit type argument selects the GetProxyConfiguration bean for the provider's single
    // constructor argument.
    return OriginProxyConfigurationProvider(koinScope.get<GetProxyConfiguration>())
}

/**
 * Checkers are passed as an ordered list; DiagnosticsRunner receives them in this sequence, with
 * system details first and the USB device checks last.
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
    // HostOS is passed directly as an object rather than resolved from Koin.
    return ScreenCaptureImpl(koinScope.get(), HostOS)
}

private fun createSoloScreenCaptureHelper(
    koinScope: Scope,
    parametersHolder: ParametersHolder
): SoloScreenCaptureHelper {
    // Built with no injected dependencies; each call of this factory returns a new helper.
    return SoloScreenCaptureHelper()
}

private fun createScreenCaptureUseCase(
    koinScope: Scope,
    parametersHolder: ParametersHolder
): ScreenCaptureUseCaseImpl {
    // The locale is read through a lambda on each call, so a language change in
    // LocalizationService after construction is picked up; passing the locale value here would
    // freeze it.
    return ScreenCaptureUseCaseImpl(
        koinScope.get(),
        getLocalizationLocale = { koinScope.get<LocalizationService>().localizationContextFlow.value.locale }
    )
}

/**
 * Only macOS gets a working settings opener; every other host OS gets the dummy, which is handed
 * the OS value it was built for.
 */
private fun createOpenScreenCaptureSettings(koinScope: Scope, parametersHolder: ParametersHolder): OpenScreenCaptureSettings =
    when (HostOS.hostOs) {
        OS.MACOS -> OpenMacScreenCaptureSettings(
            desktopWrapper = koinScope.get<DesktopWrapper>()
        )
        else -> OpenScreenCaptureSettingsDummy(HostOS.hostOs)
    }

/**
 * ShowDice, HideDice and RemoteConfig are fetched with explicit types; the fourth constructor
 * argument is resolved by inference.
 */
private fun createDiceAgent(koinScope: Scope, parametersHolder: ParametersHolder): DiceAgent {
    val showDice = koinScope.get<ShowDiceUseCase>()
    val hideDice = koinScope.get<HideDiceUseCase>()
    val remoteConfig = koinScope.get<RemoteConfig>()
    // The Json instance ignores unknown keys, so payloads carrying fields DiceAgent does not model
    // still decode instead of throwing.
    return DiceAgent(showDice, hideDice, remoteConfig, koinScope.get(), Json { ignoreUnknownKeys = true })
}
