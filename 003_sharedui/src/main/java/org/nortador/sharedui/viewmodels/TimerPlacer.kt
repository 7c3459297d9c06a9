/*
 * Finds a spot for a new timer widget by scanning a fixed grid over the visual bounds of the
 * screen from getApplicationScreen, row by row from the top. It returns the first cell whose
 * 514×224 rectangle overlaps no existing timer's position and calculated size.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPane
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

class TimerPlacer(private val getApplicationScreen: GetApplicationScreen) {

    private fun getScreenMinX(): Double = getApplicationScreen().visualBounds.minX
    private fun getScreenMaxX(): Double = getApplicationScreen().visualBounds.maxX
    private fun getScreenMinY(): Double = getApplicationScreen().visualBounds.minY
    private fun getScreenMaxY(): Double = getApplicationScreen().visualBounds.maxY

    fun findPositionForNewWidget(timers: List<ExtendedTimerContainerPane>): Pair<Double, Double>? {
        val padding = 10.0
        val timerWidth = 514.0
        val timerHeight = 224.0

        // Rows step by 234 and columns by 524, truncated to Int; with minX 0 and maxX 1920,
        // columns fall at 0, 524 and 1048.
        for (y in (getScreenMinY().toInt() until (getScreenMaxY() - timerHeight).toInt() step (timerHeight + padding).toInt())) {
            for (x in (getScreenMinX().toInt() until (getScreenMaxX() - timerWidth).toInt() step (timerWidth + padding).toInt())) {
                val newPos = x.toDouble() to y.toDouble()
                if (timers.none { isOverlapping(newPos, timerWidth, timerHeight, it) }) {
                    return newPos
                }
            }
        }

        // Also reached when the screen is narrower or shorter than one timer, because the ranges
        // are then empty.
        return null  // No free space available
    }

    private fun isOverlapping(
        position: Pair<Double, Double>,
        width: Double,
        height: Double,
        existingTimer: ExtendedTimerContainerPane
    ): Boolean {
        val (x, y) = position
        val (ex, ey) = existingTimer.getPosition()
        val (ew, eh) = existingTimer.calculatedWidth to existingTimer.calculatedHeight

        // Strict comparisons mean rectangles that only share an edge do not count as overlapping.
        return x < ex + ew && x + width > ex && y < ey + eh && y + height > ey
    }
}
