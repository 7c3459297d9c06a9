/*
 * Applies a chosen pen colour to the annotations by handing it straight to the shared annotations
 * view model's changeColor.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase

class ChangeAnnotationsPenColorUseCaseImpl (
    private val annotationsViewModel: AnnotationsViewModel
) : ChangeAnnotationsPenColorUseCase{
    override fun invoke(color: AnnotationPenColor) {
        annotationsViewModel.changeColor(color)
    }
}
