/*
 * Drives the annotation overlay from user actions and overlay callbacks: visibility lives in a
 * StateFlow, while drawing commands reach the view through a SharedFlow it collects. Commands are
 * emitted in viewModelScope coroutines, so each call returns before delivery. Showing and hiding
 * also report visibility to annotationsEvents, and the three hide paths share one routine.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

class AnnotationsViewModelImpl(
    private val annotationsEvents: AnnotationsEvents,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope), AnnotationsViewModel {

    /**
     * Starts hidden; only showAnnotations sets visible to true.
     */
    private val _annotationsState = MutableStateFlow(AnnotationsState(visible = false))

    override val annotationsState: StateFlow<AnnotationsState> = _annotationsState.asStateFlow()

    /**
     * No replay or buffer: emit waits for current collectors, and an event emitted while nothing
     * collects is dropped.
     */
    private val _triggerEvent = MutableSharedFlow<AnnotationsUIEvent>()
    override val triggerEvent: SharedFlow<AnnotationsUIEvent> = _triggerEvent.asSharedFlow()

    override fun showAnnotations() {
        // OPEN is tracked on every call, even if already visible.
        annotationsEvents.trackAnnotationsVisibility(DrawableOverlayEvents.Visibility.OPEN)
        _annotationsState.update { it.copy(visible = true) }
    }

    override fun hideAnnotations() {
        internalHideAnnotations()
    }

    override fun undoAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Undo)
        }
    }

    override fun redoAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Redo)
        }
    }

    override fun clearAnnotations() {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Clear(explicit = true))
        }
    }

    override fun changeColor(color: AnnotationPenColor) {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.ChangeColor(color))
        }
    }

    override fun changeTool(tool: AnnotationTool) {
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.ChangeTool(tool))
        }
    }

    override fun onShowCanceled() {
        internalHideAnnotations()
    }

    override fun onCloseClicked() {
        internalHideAnnotations()
    }

    /**
     * The visibility check runs before state is set to false, so CLOSE is tracked once per open: a
     * second hide, or a hide before any show, tracks nothing but still emits a non-explicit Clear.
     */
    private fun internalHideAnnotations() {
        if (_annotationsState.value.visible) {
            annotationsEvents.trackAnnotationsVisibility(DrawableOverlayEvents.Visibility.CLOSE)
        }
        viewModelScope.launch {
            _triggerEvent.emit(AnnotationsUIEvent.Clear(explicit = false))
        }
        _annotationsState.update { it.copy(visible = false) }
    }
}
