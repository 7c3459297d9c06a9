package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimerAlertSystem

/**
 * Factory for creating instances of [TimerAlertSystem] for Koin DI.
 */
internal object TimerAlertSystemFactory : (Scope, ParametersHolder) -> TimerAlertSystem {
    /**
     * Builds a new alert system on each call without using the scope or parameters.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TimerAlertSystem {
        return TimerAlertSystem()
    }
}
