/*
 * Turns a Koin scope into a no-argument function that resolves ObserveTranscriptionRenderUseCase
 * whenever it is called.
 */
package org.nortador.desktopapp

class ObserveTranscriptionRenderUseCaseGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase {
    override fun invoke(): org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase {
        // The parameter supplier, if any, is handed on unevaluated for Koin to call during
        // resolution.
        return scope.get(org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase::class, qualifier, parameters)
    }
}
