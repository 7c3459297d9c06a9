/*
 * Turns a Koin scope into a no-argument function that resolves ObserveUserTranscriptionUseCase on
 * every call, with a fixed qualifier and parameter supplier.
 */
package org.nortador.desktopapp

class ObserveUserTranscriptionUseCaseGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase {
    override fun invoke(): org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase {
        // Koin throws here when no matching definition can be found.
        return scope.get(
            org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase::class, 
            qualifier, 
            parameters
        )
    }
}
