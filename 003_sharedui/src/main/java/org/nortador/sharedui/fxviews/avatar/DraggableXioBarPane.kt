/*
 * Lets the pane be dragged by publishing a target position in screen coordinates as a StateFlow
 * rather than moving anything itself. A press records the pointer's scene offset, and each drag
 * emits a new target.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class DraggableXioBarPane(
    open val viewModelScope: CoroutineScope
) : AnchorPane() {

    private var xOffset: Double = 0.0
    private var yOffset: Double = 0.0

    private val _dragTargetPosition = MutableStateFlow(0.0 to 0.0)
    val dragTargetPosition: StateFlow<Pair<Double, Double>> = _dragTargetPosition.asStateFlow()

    init {
        setOnMousePressed { event -> onDragStart(event.sceneX, event.sceneY) }
        setOnMouseDragged { event -> onDragMove(event.screenX, event.screenY) }
    }

    private fun onDragStart(
        x: Double,
        y: Double
    ) {
        xOffset = x
        yOffset = y
    }

    private fun onDragMove(
        screenX: Double,
        screenY: Double
    ) {
        // Screen point minus press offset: pressed at scene (20, 10) and dragged to screen (500,
        // 300), it emits (480, 290).
        _dragTargetPosition.value = screenX - xOffset to screenY - yOffset
    }
}
