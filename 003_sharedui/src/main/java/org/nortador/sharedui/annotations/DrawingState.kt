/*
 * Tracks the latest pointer point and the bounding box of the shape being drawn. setPoints starts
 * a one-point box, updatePoints grows it, the four-argument updateMinAndMax replaces it with the
 * box two corners span, and clearPoints resets it.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class DrawingState(
    var currentPoint: Point2D? = null,
    var paintOperationEmpty: Boolean = true,
    var minX: Double = 0.0,
    var minY: Double = 0.0,
    var maxX: Double = 0.0,
    var maxY: Double = 0.0
) {
    /**
     * Inclusive of both edges: minX 2 and maxX 5 give a width of 4.
     */
    val width get() = maxX - minX + 1

    val height get() = maxY - minY + 1

    fun setPoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        minX = x
        minY = y
        maxX = x
        maxY = y
    }

    fun updatePoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        updateMinAndMax(x, y)
    }

    fun updateMinAndMax(x: Double, y: Double) {
        // Same as min(x, minX): with minX 3 and x 1, minX becomes 1.
        minX = x.coerceAtMost(minX)
        minY = y.coerceAtMost(minY)
        maxX = x.coerceAtLeast(maxX)
        maxY = y.coerceAtLeast(maxY)
    }

    /**
     * This discards earlier bounds, unlike the two-argument form.
     */
    fun updateMinAndMax(x1: Double, y1: Double, x2: Double, y2: Double) {
        minX = x1.coerceAtMost(x2)
        minY = y1.coerceAtMost(y2)
        maxX = x1.coerceAtLeast(x2)
        maxY = y1.coerceAtLeast(y2)
    }

    /**
     * paintOperationEmpty is left unchanged.
     */
    fun clearPoints() {
        currentPoint = null
        minX = 0.0
        minY = 0.0
        maxX = 0.0
        maxY = 0.0
    }
}
