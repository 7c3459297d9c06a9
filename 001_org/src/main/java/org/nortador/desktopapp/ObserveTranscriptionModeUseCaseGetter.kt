/*
 * Defers resolution of ObserveTranscriptionModeUseCase: the scope, qualifier and optional
 * parameter supplier are captured once, each invoke asks the scope again, and a null supplier
 * passes no parameters.
 */
package org.nortador.desktopapp

class ObserveTranscriptionModeUseCaseGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase {
    override fun invoke(): org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase {
        return scope.get(org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase::class, qualifier, parameters)
    }
}
