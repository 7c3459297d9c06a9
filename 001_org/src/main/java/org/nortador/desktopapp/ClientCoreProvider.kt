/*
 * Resolves ClientCore from the given Koin scope on each invoke; whether callers share one instance
 * or get new ones depends on the ClientCore definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

internal class ClientCoreProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientCore> {
    override fun invoke(): ClientCore {
        return scope.get<ClientCore>(qualifier, parameters)
    }
}
