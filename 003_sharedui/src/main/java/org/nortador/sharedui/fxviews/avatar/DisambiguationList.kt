/*
 * Shows up to MAX_ITEM_COUNT disambiguation items in a vertical list built from a fixed pool of
 * reusable cells. setItems moves cells between the idle pool and the in-use list until there is
 * one cell per item, refills them in order, then rebuilds the separators between them.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Insets
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.res.toColor

internal class DisambiguationList : VBox() {

    companion object {
        /**
         * Sets the size of each instance's cell pool when that instance is built, and caps the
         * number of items per page.
         */
        var MAX_ITEM_COUNT = 8
    }

    private val idleCellPool: MutableList<DisambiguationCell> = mutableListOf()
    private val inUseCells: MutableList<DisambiguationCell> = mutableListOf()

    val itemCount: Int get() = inUseCells.size

    init {
        addCells()
    }

    private fun addCells() = repeat(MAX_ITEM_COUNT) { idleCellPool.add(DisambiguationCell()) }

    fun setItems(items: List<DisambiguationItem>) {
        // Callers must split longer lists into pages; the pager does this in chunks of this size.
        if (items.size > MAX_ITEM_COUNT) {
            throw IllegalStateException("Cannot add items more than $MAX_ITEM_COUNT")
        }

        val isAdd = inUseCells.size < items.size
        val isRemove = inUseCells.size > items.size

        if (isAdd) {
            repeat(items.size - inUseCells.size) { addCellFromIdles() }
        }
        if (isRemove) {
            // Cells come off the end, so the leading cells stay in place and are only refilled.
            repeat(inUseCells.size - items.size) { removeCellFromInUse() }
        }

        items.forEachIndexed { i, item -> inUseCells[i].updateItem(item) }
        setSeparators()
    }

    private fun addCellFromIdles() {
        val cell = idleCellPool.removeFirst()
        inUseCells.add(cell)
        children.add(cell)
    }

    private fun removeCellFromInUse() {
        val cell = inUseCells.removeLast()
        idleCellPool.add(cell)
        children.remove(cell)
    }

    // Rebuilds the separators so that one sits between each pair of adjacent cells
    private fun setSeparators() {
        children.removeAll(children.filterIsInstance<SeparatorView>())
        (0..<children.size - 1).forEach {
            // Each insert shifts later nodes right, so slot 2i+1 falls just after cell i: three
            // cells give inserts at 1 and 3, producing cell, separator, cell, separator, cell.
            val pos = (it * 2) + 1
            children.add(pos, SeparatorView())
        }
    }

    private class SeparatorView : StackPane() {
        init {
            isFocusTraversable = false
            prefHeight = 1.0
            background = Background(BackgroundFill("#FFFFFF".toColor(), CornerRadii(0.0), Insets(0.0, 16.0, 0.0, 16.0)))
        }
    }
}
