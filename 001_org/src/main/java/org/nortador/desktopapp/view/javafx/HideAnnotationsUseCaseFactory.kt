/*
 * Creates a HideAnnotationsUseCaseImpl from two objects resolved in the same Koin scope: the
 * AnnotationsViewModel and the AnnotationsOverlayState.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class HideAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        val viewModel = scope.get<AnnotationsViewModel>()
        val overlayState = scope.get<AnnotationsOverlayState>()
        // Both come from the one scope given to invoke, so the use case pairs that scope's view
        // model with that scope's overlay state.
        return HideAnnotationsUseCaseImpl(viewModel, overlayState)
    }

}
