package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent
import javafx.stage.Screen
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

/**
 * Half-transparent canvas, e.g. 0.5 lets the screen underneath stay visible.
 */
internal const val DRAWABLE_OVERLAY_CANVAS_OPACITY = 0.5

internal fun MouseEvent.toPoint2D() = Point2D(x, y)

fun AnnotationPenColor.toColor() = value

/**
 * One-to-one mapping; the exhaustive when fails to compile if a tool is added to only one enum.
 */
fun AnnotationTool.toDrawingTool(): DrawingTool {
    return when(this) {
        AnnotationTool.HandDraw -> DrawingTool.HandDraw
        AnnotationTool.StraightLine -> DrawingTool.StraightLine
        AnnotationTool.Rectangle -> DrawingTool.Rectangle
        AnnotationTool.Ellipse -> DrawingTool.Ellipse
    }
}

/**
 * Offset of the usable area from the screen origin, e.g. a 40px top bar gives (0.0, 40.0).
 */
fun Screen.toScreenOffset() =
    Pair(
        visualBounds.minX - bounds.minX,
        visualBounds.minY - bounds.minY
    )
