package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.dice.DiceSceneProvider

/**
 * Factory for creating instances of [DiceSceneProvider] for Koin DI.
 */
internal object DiceSceneProviderFactory : (Scope, ParametersHolder) -> DiceSceneProvider {
    /**
     * Uses no dependencies or parameters and returns a new instance on each call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DiceSceneProvider {
        return DiceSceneProvider()
    }
}
