/*
 * One-shot commands that the annotations view model sends to the drawing view.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

sealed class AnnotationsUIEvent {

    data object Undo : AnnotationsUIEvent()
    data object Redo : AnnotationsUIEvent()
    /**
     * explicit is true when the user asks to clear, and false when hiding clears.
     */
    data class Clear(val explicit: Boolean) : AnnotationsUIEvent()
    data class ChangeColor(val color: AnnotationPenColor) : AnnotationsUIEvent()
    data class ChangeTool(val tool: AnnotationTool) : AnnotationsUIEvent()
}
