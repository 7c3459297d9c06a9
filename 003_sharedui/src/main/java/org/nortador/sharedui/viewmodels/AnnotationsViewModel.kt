/*
 * Contract for the annotations screen: a state flow holding visibility, a shared flow of one-shot
 * drawing commands, and the user actions that drive both; it also receives the drawable overlay's
 * callbacks.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.annotations.DrawableOverlayListener
import org.nortador.sharedui.utils.BaseViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

interface AnnotationsViewModel : BaseViewModel, DrawableOverlayListener {

    val annotationsState: StateFlow<AnnotationsState>

    val triggerEvent: SharedFlow<AnnotationsUIEvent>

    fun showAnnotations()
    fun hideAnnotations()
    fun undoAnnotations()
    fun redoAnnotations()
    fun clearAnnotations()
    fun changeColor(color: AnnotationPenColor)
    fun changeTool(tool: AnnotationTool)
}
