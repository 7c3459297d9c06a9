/*
 * Shows eight fixed tutorial images as pages of a JavaFX Pagination whose built-in page controls
 * are hidden, so callers move between pages with nextPage and prevPage. Pagination asks the page
 * factory for each page it displays. createPage looks that page up in the list and reports its id
 * through onPageChange before returning it as the node to show.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.Node
import javafx.scene.control.Pagination
import javafx.scene.control.Skin
import javafx.scene.control.skin.PaginationSkin
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.util.Callback
import org.nortador.sharedui.res.ImageResources

class FtueTutorialPager(private val onPageChange: (FtuePageId) -> Unit) : Pagination() {
    private val pages: List<FtuePage> = listOf(
        FtueTutorial(FtuePageId.FTUE_START_PAGE, ImageResources.ftue1),
        FtueTutorial(FtuePageId.FTUE_MENU_PAGE, ImageResources.ftue2),
        FtueTutorial(FtuePageId.FTUE_FIND_REMOTE_PAGE, ImageResources.ftue3),
        FtueTutorial(FtuePageId.FTUE_CHAT_PAGE, ImageResources.ftue4),
        FtueTutorial(FtuePageId.FTUE_AIR_MOUSE_PAGE, ImageResources.ftue5),
        FtueTutorial(FtuePageId.FTUE_TALK_PAGE, ImageResources.ftue6),
        FtueTutorial(FtuePageId.FTUE_PERSONALIZATION_PAGE, ImageResources.ftue7),
        FtueTutorial(FtuePageId.FTUE_PRIVACY_PAGE, ImageResources.ftue8)
    )

    init {
        pageCount = pages.size

        pageFactory = Callback { pageIndex -> createPage(pageIndex) }

        isFocusTraversable = true
        prefWidth = 360.0
        prefHeight = 612.0
        maxHeight = 612.0
        // Drop the current skin so that createDefaultSkin builds a new one with the controls hidden
        skin = null
    }

    private fun createPage(pageIndex: Int): Node {
        val page = pages[pageIndex]
        // This runs each time Pagination builds a page, so the callback learns which page is being
        // shown.
        onPageChange(page.pageId)
        // The cast holds because every entry in the list is an ImageView.
        return page as Node
    }

    fun nextPage() {
        // The index is clamped to the last page, so on page 7 of 0..7 it stays at 7.
        currentPageIndex = (currentPageIndex + 1).coerceAtMost(pageCount - 1)
    }

    fun prevPage() {
        currentPageIndex = (currentPageIndex - 1).coerceAtLeast(0)
    }

    override fun createDefaultSkin(): Skin<*> {
        // The default skin already builds the controls, so they are found among its children and
        // hidden there.
        val skin = super.createDefaultSkin() as PaginationSkin
        // Hide the pagination controls
        skin.children.forEach { node ->
            if (node.styleClass.contains("pagination-control")) {
                node.isVisible = false
                // Unmanaged nodes take no layout space, so the page area keeps the full height.
                node.isManaged = false
            }
        }
        return skin
    }

    private class FtueTutorial(
        override val pageId: FtuePageId,
        url: String
    ) : ImageView(), FtuePage {

        init {
            // The image is loaded scaled down to fit 360 by 612 with its ratio kept, and the view
            // is then sized to the loaded image.
            image = Image(url, 360.0, 612.0, true, true)
            fitHeight = image.height
            fitWidth = image.width
            isPreserveRatio = true
            isCache = true
        }
    }
}
