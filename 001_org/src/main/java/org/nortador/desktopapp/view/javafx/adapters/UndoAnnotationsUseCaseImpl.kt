/*
 * Forwards an undo request straight to the annotations view model. No state is held here.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

class UndoAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : UndoAnnotationsUseCase {
    override operator fun invoke() {
        annotationsViewModel.undoAnnotations()
    }
}
