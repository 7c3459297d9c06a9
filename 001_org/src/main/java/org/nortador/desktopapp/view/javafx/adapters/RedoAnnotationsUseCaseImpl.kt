/*
 * Forwards a redo request straight to the annotations view model. No state is held here.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase

class RedoAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : RedoAnnotationsUseCase {
    override operator fun invoke() {
        annotationsViewModel.redoAnnotations()
    }
}
