/*
 * Resolves a LogbackService from Koin each time it is invoked, with the stored qualifier and
 * parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogbackService

class LogbackServiceGetter(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
): () -> LogbackService {
    override fun invoke(): LogbackService {
        // A scoped injector resolves from its own scope, so scoped definitions are found; any
        // other injector falls back to the root scope.
        return if (injector is KoinScopeComponent) {
            injector.scope.get(LogbackService::class, qualifier, parameters)
        } else {
            injector.getKoin().scopeRegistry.rootScope.get(LogbackService::class, qualifier, parameters)
        }
    }
}
