/*
 * Colour swatch drawn on a canvas as a rounded rectangle, with a border ring while it is hovered
 * or selected. Mouse handlers set hover, setSelected sets selection from outside, and each change
 * calls draw to repaint the whole canvas.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.event.EventHandler
import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color

class ColorSelectionButton(
    val color: Color,
    width: Double,
    height: Double
) : Canvas(width, height) {

    private var selected = false
    private var hover = false

    init {
        draw()
        onMouseEntered = EventHandler {
            hover = true
            draw()
        }
        onMouseExited = EventHandler {
            hover = false
            draw()
        }
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
        draw()
    }

    private fun draw() {
        val gc = graphicsContext2D
        // Clearing first stops an earlier, wider border from showing through after the state drops
        // back.
        gc.clearRect(0.0, 0.0, width, height)
        val calculatedLineWidth = if (selected) SELECTED_STROKE_SIZE else if (hover) HOVER_STROKE_SIZE else 0.0

        if (selected || hover) {
            gc.lineWidth = calculatedLineWidth
            // Swatches that are not white get a white border; a white swatch gets a darkened grey,
            // darker still on hover.
            gc.stroke = if (color != Color.WHITE) {
                borderColorSelectedOthers
            } else {
                if (selected) borderColorSelectedWhite else borderColorHoverWhite
            }
            // A stroke is centred on its path, so insetting by half the line width keeps the
            // border inside the canvas: a selected swatch 40 wide strokes from 1.5 across 37.
            gc.strokeRoundRect(
                0.0 + (calculatedLineWidth / 2),
                0.0 + (calculatedLineWidth / 2),
                width - calculatedLineWidth,
                height - calculatedLineWidth,
                CORNER_RADIUS,
                CORNER_RADIUS
            )
        }

        gc.fill = color
        // The fill sits inside the full stroke width: selected at 40 wide, it fills from 3 across
        // 34 with corner radius 13, and with no border it covers the canvas at radius 16.
        gc.fillRoundRect(
            0.0 + calculatedLineWidth,
            0.0 + calculatedLineWidth,
            width - (calculatedLineWidth * 2),
            height - (calculatedLineWidth * 2),
            CORNER_RADIUS - calculatedLineWidth,
            CORNER_RADIUS - calculatedLineWidth
        )
    }

    companion object {
        private const val SELECTED_STROKE_SIZE = 3.0
        private const val HOVER_STROKE_SIZE = 2.0
        private const val CORNER_RADIUS = 16.0
        private val borderColorSelectedOthers = Color.WHITE
        private val borderColorSelectedWhite = Color.web("#DADFE2").darker()
        private val borderColorHoverWhite = Color.web("#DADFE2").darker().darker()
    }
}
