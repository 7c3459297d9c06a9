package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl

/**
 * Factory for creating an instance of [AnnotationsOverlayStateImpl] for Koin DI.
 */
internal object AnnotationsOverlayStateFactory : (Scope, ParametersHolder) -> AnnotationsOverlayStateImpl {
    /**
     * Returns a fresh overlay state each call; sharing one state relies on how the definition is
     * registered.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnnotationsOverlayStateImpl {
        return AnnotationsOverlayStateImpl()
    }
}
