package org.nortador.desktopapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

// Koin factory helpers that build the screen, permission, dongle, server and crash-reporting
// objects, each from the dependencies it fetches from the scope.

private fun createOpenPrivacyPolicyPageImpl(scope: Scope, parameters: ParametersHolder): OpenPrivacyPolicyPageImpl {
    return OpenPrivacyPolicyPageImpl(scope.get<DesktopWrapper>())
}

/**
 * The diagnostic page opener needs StageConfig as well as DesktopWrapper, unlike the privacy,
 * terms and reminder pages, which use DesktopWrapper only.
 */
private fun createOpenDiagnosticPageImpl(scope: Scope, parameters: ParametersHolder): OpenDiagnosticPageImpl {
    return OpenDiagnosticPageImpl(scope.get<StageConfig>(), scope.get<DesktopWrapper>())
}

private fun createOpenTermsAndConditionsPageImpl(scope: Scope, parameters: ParametersHolder): OpenTermsAndConditionsPageImpl {
    return OpenTermsAndConditionsPageImpl(scope.get<DesktopWrapper>())
}

private fun createOpenTeacherToolkitPageImpl(scope: Scope, parameters: ParametersHolder): OpenTeacherToolkitPageImpl {
    return OpenTeacherToolkitPageImpl(
        openSharePage = scope.get<DesktopWrapper>(),
        config = scope.get<StageConfig>(),
        restClient = scope.get<NortadorRestServicesClient>()
    )
}

private fun createOpenInstallDriverImpl(scope: Scope, parameters: ParametersHolder): OpenInstallDriverImpl {
    return OpenInstallDriverImpl(scope.get<USBDriverInstaller>())
}

private fun createOpenReminderLinkImpl(scope: Scope, parameters: ParametersHolder): OpenReminderLinkImpl {
    return OpenReminderLinkImpl(scope.get<DesktopWrapper>())
}

private fun createOpenGetBrowserExtensionPageImpl(scope: Scope, parameters: ParametersHolder): OpenGetBrowserExtensionPageImpl {
    return OpenGetBrowserExtensionPageImpl(
        openSharePage = scope.get<DesktopWrapper>(),
        scope.get<StageConfig>()
    )
}

private fun createOpenAccessibilitySettingsReminderDecorator(scope: Scope, parameters: ParametersHolder): OpenAccessibilitySettingsReminderDecorator {
    // The implementation is picked from the host OS when the factory runs. Only MacOS and Windows
    // get a real settings opener, and every other OS gets the dummy, which is given the host OS.
    val openAccessibilitySettings: OpenAccessibilitySettings = when (HostOS.hostOs) {
        OS.MacOS -> OpenMacAccessibilitySettings(
            openSystemSettings = scope.get<DesktopWrapper>(),
        )

        OS.Windows -> OpenWindowsAccessibilitySettings(
            openSystemSettings = scope.get<DesktopWrapper>(),
        )

        else -> OpenAccessibilitySettingsDummy(hostOs = HostOS.hostOs)
    }
    // Whatever OS-specific opener was chosen is wrapped here, so the restart-reminder check
    // applies on every platform, including the dummy path.
    return OpenAccessibilitySettingsReminderDecorator(
        openAccessibilitySettings = openAccessibilitySettings,
        alreadyRemindedUseCase = scope.get<AccessibilityPermissionsRestartReminderUseCase>(),
    )
}

private fun createObserveWidgetCommandsUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveWidgetCommandsUseCaseImpl {
    return ObserveWidgetCommandsUseCaseImpl()
}

private fun createObserveMicrophonePermissionsStateUseCase(scope: Scope, parameters: ParametersHolder): ObserveMicrophonePermissionsStateUseCase {
    // Only MacOS checks and requests microphone permission. Every other OS gets a use case built
    // without any permission dependencies.
    return when (HostOS.hostOs) {
        OS.MacOS ->
            MacMicrophoneAccessUseCase(
                browserWrapper = scope.get<DesktopWrapper>(),
                getPermissionStatus = GetPermissionStatus(),
                requestPermissionAccess = RequestAccessForPermissionType(),
                getOSVersion = GetMacOSVersion()
            )

        else -> GrantedMicrophoneAccessUseCase()
    }
}

private fun createObserveDongleConnectionStateUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveDongleConnectionStateUseCaseImpl {
    return ObserveDongleConnectionStateUseCaseImpl(scope.get<DongleState>())
}

private fun createObserveLocalServerErrorsImpl(scope: Scope, parameters: ParametersHolder): ObserveLocalServerErrorsImpl {
    return ObserveLocalServerErrorsImpl()
}

/**
 * Building this helper loads native code, so a load failure surfaces here as UnsatisfiedLinkError.
 * That error is caught only to attach diagnostics. It always propagates, so no SoloUIHelper is
 * ever returned after a failed load.
 */
private fun createSoloUIHelper(scope: Scope, parameters: ParametersHolder): SoloUIHelper {
    return try {
        SoloUIHelper()
    } catch (ex: UnsatisfiedLinkError) {
        // The native helper failed to load: report the error together with the zipped logs, then rethrow
        val logsDirectoryPackager = scope.get<LogsDirectoryPackager>()
        // The zip goes to a fresh temp file, so repeated failures never overwrite one another.
        // Nothing here deletes it after the report is captured.
        val logsZipFile = File.createTempFile("logs-", ".zip")
        logsDirectoryPackager.zipLogs(logsZipFile)

        CrashReporter.instance.captureExceptionWithLogs(ex, logsZipFile.absolutePath)

        // The original error is rethrown after reporting, so Koin resolution of SoloUIHelper still
        // fails. Anything that depends on it, such as the view-level SoloUIHelper, fails as well.
        throw ex
    }
}

private fun createSoloGetApplicationName(scope: Scope, parameters: ParametersHolder): SoloGetApplicationName {
    return SoloGetApplicationName(scope.get<StageConfig>())
}

/**
 * The view-level SoloUIHelper shares its simple name with the native
 * org.nortador.solouihelper.SoloUIHelper. It is fully qualified here to keep the two apart, and it
 * wraps the native one.
 */
private fun createViewSoloUIHelper(scope: Scope, parameters: ParametersHolder): org.nortador.desktopapp.view.SoloUIHelper {
    return org.nortador.desktopapp.view.SoloUIHelper(
        uiHelper = scope.get<SoloUIHelper>(),
        applicationNameUseCase = scope.get<GetApplicationName>(),
    )
}

private fun createGetSoloApplicationScreen(scope: Scope, parameters: ParametersHolder): GetSoloApplicationScreen {
    return GetSoloApplicationScreen(hostOs = HostOS.hostOs)
}

private fun createAccessibilityPermissions(scope: Scope, parameters: ParametersHolder): AccessibilityPermissions {
    return AccessibilityPermissions(hostOs = HostOS.hostOs)
}

private fun createObserveAccessibilityPermissionsUseCaseImpl(scope: Scope, parameters: ParametersHolder): ObserveAccessibilityPermissionsUseCaseImpl {
    // Each call creates a new CoroutineScope on Dispatchers.Main, and nothing here cancels it.
    // Observation work from this use case runs on the main dispatcher.
    return ObserveAccessibilityPermissionsUseCaseImpl(
        scope.get<AccessibilityPermissions>(),
        CoroutineScope(Dispatchers.Main)
    )
}

private fun createSoloAppWrapper(scope: Scope, parameters: ParametersHolder): SoloAppWrapper {
    return SoloAppWrapper(
        browserWrapper = scope.get<DesktopWrapper>(),
    )
}

/**
 * Koin hands out the process-wide CrashReporter instance instead of a new object. That is the same
 * instance createSoloUIHelper reports to directly.
 */
private fun createCrashReporter(scope: Scope, parameters: ParametersHolder): CrashReporter {
    return CrashReporter.instance
}

private fun createThreadDumpRecorder(scope: Scope, parameters: ParametersHolder): ThreadDumpRecorder {
    return ThreadDumpRecorder()
}

private fun createGetDeviceId(scope: Scope, parameters: ParametersHolder): GetDeviceId {
    return GetDeviceId(deviceDataDao = scope.get<DeviceDataDao>())
}

/**
 * This setup depends on GetDeviceId, which needs DeviceDataDao, so crash reporting setup needs
 * device storage to be resolvable in the scope.
 */
private fun createCrashReporterPostInitializationSetup(scope: Scope, parameters: ParametersHolder): CrashReporterPostInitializationSetup {
    return CrashReporterPostInitializationSetup(
        scope.get<CrashReporter>(),
        scope.get<GetDeviceId>()
    )
}
