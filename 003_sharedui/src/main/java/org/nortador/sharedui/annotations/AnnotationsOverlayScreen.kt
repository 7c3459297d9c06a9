/*
 * Configures the drawable overlay for annotations. It supplies four tools (freehand, straight
 * line, rounded rectangle, ellipse), each paired with its toolbar icon and paint strategy, along
 * with every annotation pen color, a stroke width of 10 and persistent mode, so finished strokes
 * are kept and undo, redo and clear are offered. Annotation events are adapted to the overlay's
 * event interface. It also defines the straight-line strategy, which redraws its preview from the
 * press point to the pointer on each move.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.AnnotationsToDrawableEventsAdapter
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class AnnotationsOverlayScreen(
    private val currentScreenState: CurrentScreenState,
    private val annotationsEvents: AnnotationsEvents,
    private val isWindows: Boolean,
) : DrawableOverlayScreen(
    currentScreenState,
    AnnotationsToDrawableEventsAdapter(annotationsEvents),
    isWindows,
    listOf(
        Triple(
            DrawingTool.HandDraw,
            ImageResources.icHandDrawTool,
            HandDrawPaintStrategy()
        ),
        Triple(
            DrawingTool.StraightLine,
            ImageResources.icStraightLineTool,
            StraightLinePaintStrategy()
        ),
        Triple(
            DrawingTool.Rectangle,
            ImageResources.icRectangleTool,
            RectanglePaintStrategy()
        ),
        Triple(
            DrawingTool.Ellipse,
            ImageResources.icEllipseTool,
            EllipsePaintStrategy()
        )
    ),
    colors = AnnotationPenColor.entries.toTypedArray(),
    strokeWidth = 10.0,
    isPersistent = true
) {
    /**
     * Straight line: draws only on the preview canvas; the overlay copies the finished line to the
     * main canvas on release, using the bounding box recorded here.
     */
    class StraightLinePaintStrategy : PaintStrategy() {
        override fun onStart(event: MouseEvent) {
            drawingState.setPoints(event.x, event.y)
            // The stroke is marked empty until something is actually drawn, so a press with no
            // canvas attached leaves nothing to commit.
            drawingState.paintOperationEmpty = true
            // Starting with a zero-length segment marks the stroke as non-empty at once, so a
            // click without a drag still gets committed.
            drawMovement(event.toPoint2D(), event.toPoint2D())
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            // The line's origin is the point the overlay passes in from the drawing state, not the
            // previous drag position.
            drawMovement(initial, event.toPoint2D())
        }

        /**
         * Nothing to do here; the last preview drawn during the drag is what the overlay commits.
         */
        override fun onEnd(event: MouseEvent, initial: Point2D) {}

        // Redraws the line from scratch on each movement so only the current segment is shown
        private fun drawMovement(initialPoint: Point2D, finalPoint: Point2D) {
            canvas?.let {
                val graphicsContext2D = it.graphicsContext2D
                graphicsContext2D.clearRect(0.0, 0.0, it.width, it.height)
                graphicsContext2D.strokeLine(
                    initialPoint.x,
                    initialPoint.y,
                    finalPoint.x,
                    finalPoint.y
                )
                // Both endpoints feed the bounding box, which finishDrawOperation pads by the
                // stroke width before cutting the snapshot.
                drawingState.updateMinAndMax(initialPoint.x, initialPoint.y, finalPoint.x, finalPoint.y)
                drawingState.paintOperationEmpty = false
            }
        }
    }
}
