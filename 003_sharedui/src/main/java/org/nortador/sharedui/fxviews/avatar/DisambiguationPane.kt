/*
 * Lays out the pager 72 units below the pane's top and keeps a PagerIndicator beneath it in sync.
 * Listeners on the pager's page count and current index drive the indicator, and the indicator's
 * next and previous callbacks drive the pager, so the two only interact through this class.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem

internal class DisambiguationPane : AnchorPane() {

    private val itemContainer: VBox = VBox()
    private val disambiguationList: DisambiguationPager = DisambiguationPager()
    private val indicator: PagerIndicator = PagerIndicator()

    init {
        itemContainer.apply {
            setTopAnchor(this, 72.0)
            setRightAnchor(this, 0.0)
            setLeftAnchor(this, 0.0)
            setBottomAnchor(this, 0.0)
            children.addAll(disambiguationList)
        }
        children.add(itemContainer)
        setPrefWidth(348.0)
        styleClass.add("disambiguation-pane")
        mediatePagerAndIndicator()
    }

    fun setItems(items: List<DisambiguationItem>) {
        disambiguationList.setItems(items)
    }

    private fun mediatePagerAndIndicator() {
        disambiguationList.pageCountProperty().addListener { _, _, newValue ->
            if (!itemContainer.children.contains(indicator) && newValue.toInt() > 1) {
                itemContainer.children.add(indicator)
            } else if (itemContainer.children.contains(indicator) && newValue.toInt() < 2) {
                itemContainer.children.remove(indicator)
            }
            // The indicator is resynced on every page count change, using the current index read
            // at that moment.
            indicator.changePageCountAndSelection(newValue.toInt(), disambiguationList.currentPageIndex)
        }
        disambiguationList.currentPageIndexProperty().addListener { _, _, newValue ->
            indicator.changeSelection(newValue.toInt())
        }
        indicator.nextClicked = { disambiguationList.nextPage() }
        indicator.prevClicked = { disambiguationList.prevPage() }
    }
}
