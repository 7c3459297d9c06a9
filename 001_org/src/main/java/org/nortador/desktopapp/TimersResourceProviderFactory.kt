/*
 * Gives Koin a new TimersResourceProvider each time it is invoked, with no dependencies.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimersResourceProvider

/**
 * Factory for creating instances of [TimersResourceProvider] for Koin DI.
 */
internal object TimersResourceProviderFactory : (Scope, ParametersHolder) -> TimersResourceProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TimersResourceProvider {
        // The scope and parameters go unused because the constructor takes no arguments.
        return TimersResourceProvider()
    }
}
