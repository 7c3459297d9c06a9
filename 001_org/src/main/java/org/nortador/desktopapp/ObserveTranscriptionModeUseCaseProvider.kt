/*
 * Lazily resolves an ObserveTranscriptionModeUseCase from a Koin scope with the stored qualifier
 * and parameter supplier, returning it as Any, so the caller must cast it back.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

internal class ObserveTranscriptionModeUseCaseProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
    override fun invoke(): Any {
        return scope.get<ObserveTranscriptionModeUseCase>(qualifier, parameters)
    }
}
