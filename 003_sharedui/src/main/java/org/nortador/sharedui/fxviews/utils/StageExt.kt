package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Rectangle2D
import javafx.stage.Stage

/**
 * Places the stage at the top-right corner of [bounds], never further left than the bounds' left edge.
 * @param bounds the screen's bounds
 */
fun Stage.setCoordinates(bounds: Rectangle2D) =
    setCoordinatesImmediately(bounds)

fun Stage.setCoordinatesImmediately(bounds: Rectangle2D) {
    // Example: maxX 1920, width 400 gives x 1520; a stage wider than the bounds is pinned to minX
    // instead.
    x = (bounds.maxX - width).coerceAtLeast(bounds.minX)
    y = bounds.minY
}
