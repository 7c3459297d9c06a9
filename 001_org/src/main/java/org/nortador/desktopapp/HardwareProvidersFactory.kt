/*
 * Koin definition factory that builds a HardwareProviders from four dependencies resolved in the
 * same scope, and ignores any parameters passed in.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

internal class HardwareProvidersFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // Each scope.get throws if its type has no definition reachable from the scope, so all
        // four must be registered before this factory runs; the result is returned as Any.
        return HardwareProviders(
            nativeButtonProvider = scope.get<NativeButtonProvider>(),
            usbProvider = scope.get<USBProvider>(),
            observeAccessibilityPermissionsUseCase = scope.get<ObserveAccessibilityPermissionsUseCase>(),
            stageConfig = scope.get<StageConfig>(),
        )
    }
}
