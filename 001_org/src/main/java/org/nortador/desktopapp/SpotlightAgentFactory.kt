/*
 * Builds a SpotlightAgent for Koin from the show, hide and undo spotlight use cases and the remote
 * configuration, all taken from the calling scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

/**
 * Factory for creating instances of [SpotlightAgent] for Koin DI.
 */
internal object SpotlightAgentFactory : (Scope, ParametersHolder) -> SpotlightAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SpotlightAgent {
        // Arguments are passed by position, so their order must match the constructor's;
        // injection-time parameters are ignored.
        return SpotlightAgent(
            scope.get<ShowSpotlightUseCase>(),
            scope.get<HideSpotlightUseCase>(),
            scope.get<UndoSpotlightUseCase>(),
            scope.get<RemoteConfig>()
        )
    }
}
