/*
 * Keeps a right-aligned vertical stack of StickyNotificationView rows in step with a
 * StickyNotificationViewState, diffing by notification id. Each unseen id gets a new row at the
 * top, which slides in from the right. Rows whose id has left the state are removed. Only when
 * rows were added or removed does it report the new height and then request a resize, through the
 * two constructor callbacks. inUseCells and the VBox children must always hold the same views.
 */
package org.nortador.sharedui.fxviews.stickynotifs

import javafx.animation.TranslateTransition
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.StickyNotificationViewState

class StickyNotificationViewPane(
    private val onResizeRequest: (width: Double, height: Double) -> Unit,
    private val willContainerHeightChange: (height: Double) -> Unit
) : AnchorPane(), SoloMeasurable {

    private val notificationListView = VBox()
    /**
     * The listener is read at click time, not when a row is built, so a listener set later still
     * receives clicks from existing rows.
     */
    var listener: StickyNotificationListener? = null

    /**
     * These are the rows currently shown; they are used both for the id diff and for the height
     * estimate.
     */
    private val inUseCells = mutableListOf<StickyNotificationView>()

    /**
     * Holds one slide-in transition per node; a node's entry is removed when its transition
     * finishes.
     */
    private val animMap = HashMap<Node, TranslateTransition>()

    init {
        notificationListView.apply {
            spacing = 16.0
            alignment = Pos.TOP_RIGHT
            // With fill disabled, rows keep their preferred width instead of stretching to the
            // widest row.
            isFillWidth = false
        }


        notificationListView.let {
            setTopAnchor(it, 16.0)
            setRightAnchor(it, 16.0)
        }
        children.add(notificationListView)
    }

    override val calculatedWidth: Double
        get() = calculateWidth()

    override val calculatedHeight: Double
        get() = calculateHeight()

    fun setNotifications(notificationViewState: StickyNotificationViewState) {
        val currentIds = notificationViewState.notifications.map { it.id }.toSet()

        // Keep only notifications that have no view with the same id yet
        val newItems = notificationViewState.notifications.filter { notification ->
            inUseCells.none { it.currentId == notification.id }
        }

        // Oldest first, so that each insert at index 0 leaves the newest of several at the top.
        val newItemViews = newItems.asReversed().map { item ->
            StickyNotificationView().also {
                inUseCells.add(it)
                // Example: for a state [A, B] with neither id shown, the reversed order inserts B
                // at index 0 and then A at index 0, leaving A on top, in the state's order.
                notificationListView.children.add(0, it)
                it.setNotification(item, { notification ->
                    listener?.onStickyNotificationCloseClicked(notification)
                })
            }
        }

        newItemViews.forEach(::addAnimation)

        // Rows created just above are never removed here, because their ids come from currentIds;
        // an empty state removes every row.
        val removedItems = inUseCells.filter {
            !currentIds.contains(it.currentId)
        }

        inUseCells.removeAll(removedItems)
        notificationListView.children.removeAll(removedItems)

        // Only delegate size change if we have updated the item set.
        if (newItemViews.isNotEmpty() || removedItems.isNotEmpty()) {
            // Example: three rows report a height of 3 × 88 = 264.
            willContainerHeightChange(calculateHeight())
            onResizeRequest(calculatedWidth, calculatedHeight)
        }
    }

    /**
     * getOrPut reuses a transition still registered for the node. stop followed by playFromStart
     * restarts it, moving the node from 200 pixels right of its place to 0 over 200 ms.
     */
    private fun addAnimation(node: Node) {
        val t = animMap.getOrPut(node) {
            TranslateTransition(Duration(200.0), node)
        }

        t.stop()

        t.fromX = 200.0
        t.toX = 0.0

        t.setOnFinished {
            animMap.remove(node)
        }

        t.playFromStart()
    }

    private fun calculateWidth(): Double {
        // The added 16 matches the list's right anchor inset.
        return notificationListView.calculateWidth() + 16.0
    }

    /**
     * The height is counted per row rather than measured. Each 88 covers one 72-high row plus 16
     * pixels, which together account for the top anchor and the gaps between rows. Two rows give
     * 16 + 72 + 16 + 72 = 176, and no rows give 0.
     */
    private fun calculateHeight(): Double {
        // 72 + 16 spacing
        return 88.0 * inUseCells.size
    }

}
