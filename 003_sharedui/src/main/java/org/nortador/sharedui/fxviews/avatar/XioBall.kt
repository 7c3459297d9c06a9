/*
 * Draws an orange filled circle inside a thin white ring, both centred at (36,36) in a 72x72 pane.
 * The ball's radius is read from ringSize only at construction, so 48/2 gives 24. Later ringSize
 * changes only request a layout. isRingVisible adds or removes the ring node when its value
 * changes.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.Background
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import org.nortador.sharedui.res.toColor

class XioBall : Pane() {

    // region properties
    private val ball: Circle
    private val ring: Circle

    /**
     * Assigning the same value does nothing.
     */
    var ringSize: Double = 48.0
    set(value) {
        if (field != value) {
            field = value
            requestLayout()
        }
    }

    var isRingVisible: Boolean = true
    set(value) {
        if (field != value) {
            field = value
            // Because the setter only acts on a real change, the ring is never added twice.
            onRingVisibilityChanged(value)
        }
    }
    // endregion

    // region lifecycle
    init {
        background = Background.EMPTY

        ball = Circle(ringSize / 2, "#FF7D00".toColor()).apply {
            layoutX = 36.0
            layoutY = 36.0
        }

        // A radius of 35.5 plus half of the centred 1px stroke puts the outer edge at 36, which
        // meets the edge of the 72px pane.
        ring = Circle(35.5, Color.TRANSPARENT).apply {
            stroke = "#FFFFFF".toColor()
            strokeWidth = 1.0
            stroke
            layoutX = 36.0
            layoutY = 36.0
        }

        children.addAll(ring, ball)
        this.setPrefSize(72.0, 72.0)
    }
    // endregion

    private fun onRingVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            children += ring
        } else {
            children -= ring
        }
    }
}
