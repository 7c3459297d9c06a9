/*
 * Assembles a one-off snapshot of the app's health into a Diagnostic by reading the current value
 * of state flows exposed by the injected use cases. Nothing is subscribed to or cached. Each
 * getDiagnostic call reads the flows at that moment, so two calls can return different snapshots.
 * Login and subscription validity are both derived from the same loginState flow.
 */
package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class DiagnosticServiceImpl(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginState: ObserveLoginStateUseCase,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeBrowserExtensionConnectionStateUseCase: ObserveBrowserExtensionConnectionStateUseCase,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase
) : DiagnosticService {

    /**
     * Returns a fresh Diagnostic on every call. It never suspends or waits for a flow to emit: it
     * reads .value, which is whatever state each use case currently holds.
     */
    override fun getDiagnostic(): Diagnostic {
        // The web server field is a comparison rather than a boolean flow. It is true only when
        // the status equals Started, and any other status yields false.
        return Diagnostic(
            isCloudConnected = observeConnectionStateUseCase.isConnected.value,
            isBrowserConnected = observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.value,
            isUsbDongleAttached = observeDongleConnectionStateUseCase.isDongleConnected.value,
            isUserLoggedIn = observeLoginState.loginState.value.isLoggedIn(),
            isUserSubscriptionValid = observeLoginState.loginState.value.getHasValidLicense(),
            areAccessibilityPermissionsEnabled = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.value,
            areMicrophonePermissionsEnabled = observeMicrophonePermissionsStateUseCase.hasRecordPermissions.value,
            isWebServerStarted = observeWebServerStartedUseCase.webServerStatus.value == ObserveWebServerStartedUseCase.Status.Started
        )
    }
}
