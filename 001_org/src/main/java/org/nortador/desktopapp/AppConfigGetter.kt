/*
 * Resolves an AppConfig from Koin each time it is invoked, with the qualifier and parameter
 * factory given at construction. An injector that is a KoinScopeComponent resolves from its own
 * scope; any other injector resolves from the root scope.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.config.AppConfig

class AppConfigGetter(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
): () -> AppConfig {
    override fun invoke(): AppConfig {
        return if (injector is KoinScopeComponent) {
            injector.scope.get(AppConfig::class, qualifier, parameters)
        } else {
            injector.getKoin().scopeRegistry.rootScope.get(AppConfig::class, qualifier, parameters)
        }
    }
}
