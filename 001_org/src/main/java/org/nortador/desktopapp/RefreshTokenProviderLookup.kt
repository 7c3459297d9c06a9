/*
 * Resolves a RefreshTokenProvider from the given Koin scope when invoked, using the stored
 * qualifier and optional parameter supplier, and returns it typed as Any.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.RefreshTokenProvider

internal class RefreshTokenProviderLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
    override fun invoke(): Any {
        return scope.get<RefreshTokenProvider>(qualifier, parameters)
    }
}
