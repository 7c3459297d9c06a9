/*
 * Koin factory that builds a HideSpotlightUseCaseImpl, resolving its two constructor arguments by
 * type from the scope; passed parameters are never read.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl

class HideSpotlightUseCaseFactory : (Scope, ParametersHolder) -> HideSpotlightUseCaseImpl {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): HideSpotlightUseCaseImpl {
        return HideSpotlightUseCaseImpl(
            scope.get(),
            scope.get()
        )
    }
}
