package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.coroutines.DefaultDispatcherProvider

/**
 * Factory for creating an instance of [DefaultDispatcherProvider] for Koin DI.
 */
internal object DefaultDispatcherProviderFactory : (Scope, ParametersHolder) -> DefaultDispatcherProvider {
    /**
     * Ignores both arguments; each call creates a separate dispatcher provider.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DefaultDispatcherProvider {
        return DefaultDispatcherProvider()
    }
}
