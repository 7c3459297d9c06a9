/*
 * Creates a ShowAnnotationsUseCaseImpl from three objects resolved in one Koin scope: the
 * AnnotationsViewModel, the AnnotationsOverlayState and a HideSpotlightUseCase.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

class ShowAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        val viewModel = scope.get<AnnotationsViewModel>()
        val overlayState = scope.get<AnnotationsOverlayState>()
        // The HideSpotlightUseCase is resolved through the same scope as the view model, so Koin
        // must be able to supply it from here as well; resolution throws otherwise.
        val hideSpotlightUseCase = scope.get<HideSpotlightUseCase>()
        return ShowAnnotationsUseCaseImpl(viewModel, overlayState, hideSpotlightUseCase)
    }

}
