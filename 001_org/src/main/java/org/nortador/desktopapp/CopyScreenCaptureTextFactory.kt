/*
 * Supplies Koin with a new CopyScreenCaptureTextImpl, which needs no dependencies from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.CopyScreenCaptureTextImpl

/**
 * Factory for creating instances of [CopyScreenCaptureTextImpl] for Koin DI.
 */
internal object CopyScreenCaptureTextFactory : (Scope, ParametersHolder) -> CopyScreenCaptureTextImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CopyScreenCaptureTextImpl {
        // Neither the scope nor the parameters are read, and each call constructs a fresh
        // instance.
        return CopyScreenCaptureTextImpl()
    }
}
