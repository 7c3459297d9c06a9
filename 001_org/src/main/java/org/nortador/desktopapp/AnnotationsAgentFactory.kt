/*
 * Builds an AnnotationsAgent for Koin from six annotation use cases and the remote configuration,
 * all resolved from the calling scope. Because the object is itself a (Scope, ParametersHolder)
 * function, it can be handed to Koin directly as a definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.AnnotationsAgent
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

/**
 * Factory for creating instances of [AnnotationsAgent] for Koin DI.
 */
internal object AnnotationsAgentFactory : (Scope, ParametersHolder) -> AnnotationsAgent {
    /**
     * Injection-time parameters are ignored; every dependency comes from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnnotationsAgent {
        // Arguments are passed by position, so their order must match the constructor's, and a get
        // for a type with no definition in the scope throws.
        return AnnotationsAgent(
            scope.get<ShowAnnotationsUseCase>(),
            scope.get<HideAnnotationsUseCase>(),
            scope.get<UndoAnnotationsUseCase>(),
            scope.get<ClearAnnotationsUseCase>(),
            scope.get<ChangeAnnotationsPenColorUseCase>(),
            scope.get<ChangeAnnotationsToolUseCase>(),
            scope.get<RemoteConfig>()
        )
    }
}
