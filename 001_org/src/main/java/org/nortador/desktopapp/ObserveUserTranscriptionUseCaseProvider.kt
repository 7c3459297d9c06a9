/*
 * On each invoke, resolves an ObserveUserTranscriptionUseCase from the Koin scope using the stored
 * qualifier and optional parameters, and hands it back typed only as Any.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

internal class ObserveUserTranscriptionUseCaseProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
    override fun invoke(): Any {
        return scope.get<ObserveUserTranscriptionUseCase>(qualifier, parameters)
    }
}
