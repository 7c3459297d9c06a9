/*
 * Wraps a Koin scope as a no-argument function that looks up ObserveFeedbackUseCase on each call,
 * using the qualifier and parameter supplier fixed at construction.
 */
package org.nortador.desktopapp

class ObserveFeedbackUseCaseGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase {
    override fun invoke(): org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase {
        return scope.get(org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase::class, qualifier, parameters)
    }
}
