/*
 * Extension helpers that turn a DrawingState into a canvas rectangle or a screen-relative
 * fractional rectangle, and that stroke two-tone dashed outlines.
 */
package org.nortador.sharedui.search

import javafx.geometry.Rectangle2D
import javafx.scene.canvas.GraphicsContext
import javafx.scene.paint.Color
import javafx.stage.Screen

import org.nortador.sharedui.annotations.DrawingState
import org.nortador.sharedui.annotations.toScreenOffset

private const val DASH_LENGTH = 10.0

/**
 * Adds the screen offset to the canvas minimums, then divides by the screen bounds; sizes are not
 * offset. For example, minX 200, offset 0 and bounds width 1000 give x 0.2, and width 50 gives w
 * 0.05.
 */
fun DrawingState.toPercentageRect(screen: Screen): PercentageRect {
    val (offsetX, offsetY) = screen.toScreenOffset()
    val x = minX + offsetX
    val y = minY + offsetY
    val w = width
    val h = height

    return PercentageRect(
        x = x / screen.bounds.width,
        y = y / screen.bounds.height,
        w = w / screen.bounds.width,
        h = h / screen.bounds.height,
    )
}

fun DrawingState.toRectangle2D() = Rectangle2D(minX, minY, width, height)

// Strokes the shape twice, white then black with shifted dashes, so it stays visible on any background
fun GraphicsContext.drawDashed(draw: () -> Unit) {
    val dashes = doubleArrayOf(DASH_LENGTH, DASH_LENGTH)
    setLineDashes(*dashes)
    stroke = Color.WHITE
    lineDashOffset = 0.0
    draw()
    stroke = Color.BLACK
    // Shifting by one dash length puts the black dashes in the white pass's gaps.
    lineDashOffset = DASH_LENGTH
    draw()
}
