/*
 * Base for mouse-driven drawing: subclasses handle start, drag and end, receiving the initial
 * point for drag and end, and share this DrawingState and an optional canvas.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.scene.canvas.Canvas
import javafx.scene.input.MouseEvent

abstract class PaintStrategy {
    val drawingState = DrawingState()
    var canvas: Canvas? = null

    abstract fun onStart(event: MouseEvent)
    abstract fun onDrag(event: MouseEvent, initial: Point2D)
    abstract fun onEnd(event: MouseEvent, initial: Point2D)
}
