/*
 * Switches the active annotation tool by passing the chosen tool directly to the shared
 * annotations view model, with no checks or state.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase

class ChangeAnnotationsToolUseCaseImpl (
    private val annotationsViewModel: AnnotationsViewModel
) : ChangeAnnotationsToolUseCase {
    override fun invoke(tool: AnnotationTool) {
        annotationsViewModel.changeTool(tool)
    }
}
