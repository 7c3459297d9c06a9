/*
 * Koin definition factory producing a new SpotlightOverlayStateImpl with no dependencies; both the
 * scope and parameters arguments are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.SpotlightOverlayStateImpl

internal class SpotlightOverlayStateFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        return SpotlightOverlayStateImpl()
    }
}
