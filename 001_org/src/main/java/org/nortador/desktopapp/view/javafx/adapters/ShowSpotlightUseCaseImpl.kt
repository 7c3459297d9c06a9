/*
 * Shows the spotlight overlay by telling the view model and setting the overlay's visibility flag.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase

class ShowSpotlightUseCaseImpl(
    private val spotlightViewModel: SpotlightViewModel,
    private val spotlightOverlayState: SpotlightOverlayState,
    private val hideAnnotationsUseCase: HideAnnotationsUseCase,
) : ShowSpotlightUseCase {
    override operator fun invoke() {
        // Annotations are hidden first so that this path never leaves them shown alongside the
        // spotlight. ShowAnnotationsUseCaseImpl does the reverse.
        hideAnnotationsUseCase()
        spotlightViewModel.showSpotlight()
        spotlightOverlayState.visibility = true
    }
}
