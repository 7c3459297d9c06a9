/*
 * Shows up to four dots for any page count and highlights one of them. setPageCount resizes the
 * dot row and reapplies the stored selection. setSelection maps the page index to a dot and
 * shrinks the end dots while pages lie beyond them.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.shape.Circle
import kotlin.math.abs

import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.res.toColor

class FtuePagerIndicator: HBox() {
    private val maxIndicatorCount = 4
    private var circleCount = 0
    private var pageCount = 0

    private var selectedIdx = -1
    private var selectedCircleIdx = -1

    init {
        prefHeight = 10.0
        maxHeight = 10.0
        spacing = 10.0
        alignment = Pos.CENTER
    }

    fun setPageCount(count: Int) {
        pageCount = count
        circleCount = pageCount.coerceAtMost(maxIndicatorCount)
        val isAdd = children.size <= circleCount

        repeat(abs(circleCount - children.size)) {
            if (isAdd) {
                children.add(IndicatorDot())
            } else {
                children.removeAt(0)
            }
        }
        // Before any valid selection, selectedIdx is still -1, so setSelection returns early here.
        setSelection(selectedIdx)
    }

    fun setSelection(idx: Int) {
        if (pageCount <= 0) return
        if (idx < 0 || idx >= pageCount) return

        selectedIdx = idx
        (children.getOrNull(selectedCircleIdx))?.let { (it as IndicatorDot).isActive = false }
        // First and last pages get the outer dots; pages in between share the middle dots
        selectedCircleIdx = when {
            selectedIdx == 0 -> 0
            selectedIdx == pageCount - 1 -> circleCount - 1
            pageCount <= maxIndicatorCount -> selectedIdx
            else -> {
                // With 8 pages, brackets is 8 / 2 = 4, so pages 1 to 4 map to dot 1 and pages 5
                // and 6 to dot 2, while page 7 takes dot 3 above.
                val brackets = pageCount / (maxIndicatorCount - 2)
                (selectedIdx - 1) / brackets + 1
            }
        }
        (children.getOrNull(selectedCircleIdx))?.let { (it as IndicatorDot).isActive = true }
        setIndicatorScaling()
    }

    private fun setIndicatorScaling() {
        // Shrinks the first dot when two or more pages precede the selection, and the last dot
        // when two or more follow it: with 8 pages, page 3 shrinks both and page 6 only the first.
        val isLeftSmall = selectedIdx > 1
        val isRightSmall = pageCount - selectedIdx > 2

        children[0].scaleX = if (isLeftSmall) 0.7 else 1.0
        children[0].scaleY = if (isLeftSmall) 0.7 else 1.0
        children.last().scaleX = if (isRightSmall) 0.7 else 1.0
        children.last().scaleY = if (isRightSmall) 0.7 else 1.0
    }

    private class IndicatorDot: Circle(5.0) {
        var isActive = false
            set(value) {
                field = value
                fill = if (value) "#FFFFFF".toColor() else Colors.white24Color
            }

        init {
            fill = Colors.white24Color
        }
    }
}
