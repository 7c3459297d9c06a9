/*
 * Forwards an undo request straight to the spotlight view model and keeps no state of its own.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class UndoSpotlightUseCaseImpl(
    private val spotlightViewModel: SpotlightViewModel,
) : UndoSpotlightUseCase {
    override operator fun invoke() {
        spotlightViewModel.undoSpotlight()
    }
}
