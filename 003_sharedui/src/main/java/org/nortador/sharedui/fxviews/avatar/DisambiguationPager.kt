/*
 * Pages disambiguation items, one DisambiguationList of up to MAX_ITEM_COUNT items per page, with
 * the skin's navigation controls hidden. setItems resizes the page list, updates pageCount and
 * fills each page, and the page factory returns the prebuilt list for an index.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.control.Pagination
import javafx.scene.control.Skin
import javafx.scene.control.skin.PaginationSkin
import javafx.util.Callback
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem

internal class DisambiguationPager : Pagination(0) {

    private val pages = mutableListOf(DisambiguationList())

    init {
        pageCount = 0
        pageFactory = Callback { param -> createPage(param) }
        isFocusTraversable = false
        skin = null
    }

    private fun createPage(pageIndex: Int): DisambiguationList {
        return pages[pageIndex]
    }

    fun nextPage() {
        // Stops at the last page instead of wrapping around.
        currentPageIndex = (currentPageIndex + 1).coerceAtMost(pageCount - 1)
    }

    fun prevPage() {
        currentPageIndex = (currentPageIndex - 1).coerceAtLeast(0)
    }

    // Hides the built-in page navigation controls of the skin
    override fun createDefaultSkin(): Skin<*> {
        return super.createDefaultSkin().apply {
            (this as PaginationSkin).children.forEach {
                if (it.styleClass.contains("pagination-control")) {
                    it.isVisible = false
                    it.isManaged = false
                }
            }
        }
    }

    fun setItems(items: List<DisambiguationItem>) {
        // Ceiling division: 17 items with 8 per page give (17 + 7) / 8 = 3 pages, and 0 items give
        // 0 pages.
        val newCount = (items.size + DisambiguationList.MAX_ITEM_COUNT - 1) / DisambiguationList.MAX_ITEM_COUNT
        if (newCount > pages.size) {
            repeat(newCount - pages.size) {
                pages.add(DisambiguationList())
            }
        } else if (newCount < pages.size) {
            repeat(pages.size - newCount) {
                // Pages are dropped from the front, and the remaining ones are refilled below
                // anyway.
                pages.removeAt(0)
            }
        }
        if (pages.size != pageCount) {
            pageCount = pages.size
        }
        items.chunked(DisambiguationList.MAX_ITEM_COUNT).forEachIndexed { index, list -> pages[index].setItems(list) }
        if (items.isNotEmpty()) {
            currentPageIndex = 0
        }
        // Height follows the first page at 91 per row: 17 items put 8 on page one, giving 728, and
        // no items give 0.
        prefHeight = ((pages.firstOrNull()?.itemCount ?: 0) * 91.0)
    }
}
