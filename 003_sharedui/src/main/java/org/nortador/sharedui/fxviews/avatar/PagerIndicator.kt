/*
 * Draws a pager control: a left arrow, a row of small dots with the current page highlighted, and
 * a right arrow. changePageCountAndSelection adds or trims dots to match the page count, then
 * highlights the selection. The arrows only forward clicks to prevClicked and nextClicked, leaving
 * the paging to the owner.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.shape.Circle
import org.nortador.sharedui.fxviews.utils.ImageContainer
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick

class PagerIndicator(dotSpacing: Double = 9.0, arrowSpacing: Double = 8.0) : HBox() {
    private val arrowLeft = ImageContainer(
        32.0,
        32.0,
        Image(ImageResources.icArrowLeft, 17.0, 17.0, true, true)
    )
    private val arrowRight = ImageContainer(
        32.0,
        32.0,
        Image(ImageResources.icArrowRight, 17.0, 17.0, true, true)
    )

    var nextClicked: (() -> Unit)? = null
    var prevClicked: (() -> Unit)? = null

    private val dotContainer = HBox().apply {
        alignment = Pos.CENTER
        spacing = dotSpacing
    }

    init {
        alignment = Pos.CENTER
        children.addAll(arrowLeft, dotContainer, arrowRight)
        spacing = arrowSpacing
        arrowLeft.onClick { prevClicked?.invoke() }
        arrowRight.onClick { nextClicked?.invoke() }

        prefHeight = 44.0
    }

    fun changePageCountAndSelection(pageCount: Int, selectionIdx: Int) {
        val currentCount = dotContainer.children.size
        if (currentCount < pageCount) {
            repeat(pageCount - currentCount) {
                dotContainer.children.add(IndicatorDot())
            }
        } else if (currentCount > pageCount) {
            // Trims from the front. The dots differ only in their active flag, which
            // changeSelection resets on every dot. For example, going from 5 dots to 3 removes
            // indices 0 and 1.
            dotContainer.children.remove(0, currentCount - pageCount)
        }
        changeSelection(selectionIdx)
    }

    fun changeSelection(selectionIdx: Int) {
        // An index outside the dots is ignored and the previous highlight stays.
        if (selectionIdx in 0 until dotContainer.children.size) {
            dotContainer.children.forEach { (it as IndicatorDot).isActive = false }
            (dotContainer.children[selectionIdx] as IndicatorDot).isActive = true
        }
    }

    fun showHideRightArrow(isVisible: Boolean) {
        // The right arrow is taken out of the layout, so the row shrinks, while the left arrow
        // only turns invisible and keeps its space.
        if (isVisible && !children.contains(arrowRight)) {
            children.add(arrowRight)
        } else if (!isVisible && children.contains(arrowRight)) {
            children.remove(arrowRight)
        }
    }

    fun showHideLeftArrow(isVisible: Boolean) {
        arrowLeft.isVisible = isVisible
    }

    private class IndicatorDot() : Circle(2.0) {
        var isActive = false
            set(value) {
                field = value
                fill = if (value) "#FFFFFF".toColor() else Colors.white20Color
            }

        init {
            fill = Colors.white24Color
        }
    }
}
