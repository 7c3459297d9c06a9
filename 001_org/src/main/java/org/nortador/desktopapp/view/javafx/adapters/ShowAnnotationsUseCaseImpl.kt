/*
 * Shows the annotations overlay by telling the view model and setting the overlay's visibility
 * flag.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase

class ShowAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
    private val annotationsOverlayState: AnnotationsOverlayState,
    private val hideSpotlightUseCase: HideSpotlightUseCase,
) : ShowAnnotationsUseCase {
    override operator fun invoke() {
        // Spotlight is hidden first so that this path never leaves annotations and spotlight shown
        // together. ShowSpotlightUseCaseImpl does the mirror image.
        hideSpotlightUseCase()
        annotationsViewModel.showAnnotations()
        annotationsOverlayState.visibility = true
    }
}
