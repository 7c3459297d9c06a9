/*
 * Creates an UndoSpotlightUseCaseImpl around the SpotlightViewModel resolved from the Koin scope
 * passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel

class UndoSpotlightUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        // Koin throws if the scope cannot supply a SpotlightViewModel, so no use case is created
        // then.
        val viewModel = scope.get<SpotlightViewModel>()
        return UndoSpotlightUseCaseImpl(viewModel);
    }

}
