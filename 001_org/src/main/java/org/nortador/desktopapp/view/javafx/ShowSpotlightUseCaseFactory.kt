/*
 * Koin factory that builds a ShowSpotlightUseCaseImpl, resolving all three constructor arguments
 * by type from the scope; passed parameters are never read.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl

class ShowSpotlightUseCaseFactory : (Scope, ParametersHolder) -> ShowSpotlightUseCaseImpl {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ShowSpotlightUseCaseImpl {
        return ShowSpotlightUseCaseImpl(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
