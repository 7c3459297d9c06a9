/*
 * Stacks the pager at the top and a bottom bar holding the page indicator, plus a finish button on
 * the last page. The pager's page count and current index properties drive the indicator and the
 * bar, while the indicator's arrows move the pager back and forth. Page changes and finish clicks
 * go to the constructor callbacks.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane

import org.nortador.sharedui.fxviews.avatar.PagerIndicator
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class FtueTutorialPage(
    onPageChange: (pageId: FtuePageId) -> Unit,
    onDoneClicked: () -> Unit
): StackPane() {

    private val pager = FtueTutorialPager(onPageChange)

    private val bottomContainer = HBox()
    private val pagerIndicator = PagerIndicator(
        12.0,
        24.0
    )
    private val finishButton = RoundedOutlineFTUEButton(Strings.FTUE_FINISH_BUTTON)

    init {
        setAlignment(pager, Pos.TOP_CENTER)

        setAlignment(bottomContainer, Pos.BOTTOM_CENTER)
        // Keeps the bottom bar 20 from each side and 32 above the bottom edge.
        setMargin(bottomContainer, Insets(0.0, 20.0, 32.0, 20.0))
        bottomContainer.apply {
            prefHeight = 40.0
            maxHeight = 40.0
            spacing = 24.0
            alignment = Pos.CENTER
        }

        bottomContainer.children.add(pagerIndicator)

        finishButton.onClick { onDoneClicked.invoke() }
        children.addAll(
            pager,
            bottomContainer
        )

        mediatePagerAndIndicator()
    }

    private fun mediatePagerAndIndicator() {
        // Syncs once with the pager's current state, since the listeners below fire only on later
        // changes.
        pagerIndicator.changePageCountAndSelection(pager.pageCount, 0)
        pagerIndicator.changeSelection(pager.currentPageIndex)
        setViews(pager.currentPageIndex, pager.pageCount)

        // Each listener pairs its new value with the pager's current value of the other property,
        // because count and index change through separate properties.
        pager.pageCountProperty().addListener { _, _, newValue ->
            pagerIndicator.changePageCountAndSelection(newValue.toInt(), pager.currentPageIndex)
            setViews(currentIdx = pager.currentPageIndex, pageCount = newValue.toInt())
        }

        pager.currentPageIndexProperty().addListener { _, _, newValue ->
            pagerIndicator.changePageCountAndSelection(pager.pageCount, newValue.toInt())
            setViews(currentIdx = newValue.toInt(), pageCount = pager.pageCount)
        }

        pagerIndicator.prevClicked = { pager.prevPage() }
        pagerIndicator.nextClicked = { pager.nextPage() }
    }

    private fun setViews(currentIdx: Int, pageCount: Int) {
        pagerIndicator.showHideLeftArrow(currentIdx > 0)
        pagerIndicator.showHideRightArrow(currentIdx < (pageCount - 1))

        // With zero pages and index 0, neither branch runs, since 0 is neither equal to nor below
        // -1, so the button is left as it was.
        if (currentIdx == pageCount - 1 && !bottomContainer.children.contains(finishButton)) {
            bottomContainer.children.add(finishButton)
        } else if (currentIdx < (pageCount - 1) && bottomContainer.children.contains(finishButton)) {
            bottomContainer.children.remove(finishButton)
        }
    }
}
