/*
 * Icon button with a rounded background that repaints whenever the mouse or selection state
 * changes. Mouse handlers and setSelected set three private flags (selected, hover, clicked), and
 * each change calls draw. Draw picks the fill and the icon effect from those flags, with clicked
 * outranking hover and hover outranking selected.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color

open class AnnotationToolButton(
    icon: Image
) : StackPane() {

    private var selected = false
    private var hover = false
    private var clicked = false

    /**
     * Brightness -1.0 pushes the icon toward black, while the adjust below at 1.0 pushes it toward
     * white.
     */
    private val invertedColorAdjust = ColorAdjust().apply {
        brightness = -1.0
    }
    private val normalColorAdjust = ColorAdjust().apply {
        brightness = 1.0
    }

    private val iconView = ImageView(icon).apply {
        fitHeight = icon.height
        fitWidth = icon.width
        isPreserveRatio = true
        isCache = true
    }

    init {
        setAlignment(iconView, Pos.CENTER)
        children.add(iconView)
        // Paint once up front so the pane shows its idle look before any mouse event arrives.
        draw()

        onMouseEntered = EventHandler {
            hover = true
            draw()
        }

        onMouseExited = EventHandler {
            hover = false
            // Leaving also clears clicked, so a press dragged off the button does not keep the
            // pressed fill.
            clicked = false
            draw()
        }

        onMousePressed = EventHandler {
            clicked = true
            draw()
        }

        onMouseReleased = EventHandler {
            clicked = false
            draw()
        }
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
        draw()
    }

    private fun draw() {
        val cornerRadii = CornerRadii(8.0)
        // For example, a button that is both selected and hovered gets the translucent white fill
        // and the normal effect.
        val backgroundColor = when {
            clicked -> Color(0.592156862745098, 0.2784313725490196, 1.0, 0.64)
            hover -> Color(1.0, 1.0, 1.0, 0.2)
            selected -> Color.WHITE
            else -> Color.TRANSPARENT
        }
        val fills = arrayOf(BackgroundFill(backgroundColor, cornerRadii, Insets.EMPTY))

        background = Background(*fills)
        // Darken the icon only while it sits on the plain white "selected" background
        iconView.effect = if (!clicked && !hover && selected) invertedColorAdjust else normalColorAdjust
    }
}
