/*
 * Shows error notifications as a top-right stack of cards kept in step with the list passed to
 * setErrorNotifications, matched by errorId. Cards for vanished ids go back to a reuse pool. New
 * ids take pooled cards, which are created only when the pool runs short, and slide in on top. The
 * owner is asked to resize only when cards were added or removed.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.animation.TranslateTransition
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption

class ErrorPane(private val onSizeUpdateRequest: () -> Unit) : AnchorPane() {

    /**
     * Read when a card is bound, so it should be set before setErrorNotifications; cards already
     * on screen keep the callback they were given.
     */
    var onCloseErrorClicked: ((Long) -> Unit)? = null


    private val idleCellPool = mutableListOf<ErrorItem>()
    private val inUseCells = mutableListOf<ErrorItem>()


    private val errorListView: VBox = VBox().apply {
        spacing = 16.0
        alignment = Pos.TOP_RIGHT
        isFillWidth = false
    }

    private val animMap: MutableMap<Node, TranslateTransition> = mutableMapOf()

    init {
        setTopAnchor(errorListView, 0.0)
        setRightAnchor(errorListView, 0.0)
        children.add(errorListView)
    }

    fun setErrorNotifications(errorNotifications: List<ErrorNotificationItem>) {
        val currentIds = errorNotifications.map { it.errorId }
        // Removing unwanted items
        val removedItems = mutableListOf<ErrorItem>()
        inUseCells.forEach {
            if (!currentIds.contains(it.errorId)) {
                removedItems.add(it)
            }
        }
        inUseCells.removeAll(removedItems)
        idleCellPool.addAll(removedItems)
        errorListView.children.removeAll(removedItems)

        // Adding new items in
        val newItems = mutableListOf<ErrorNotificationItem>()
        // Ids already shown are skipped, so their cards keep the text and options they were first
        // given.
        errorNotifications.forEach { errorNotification ->
            if (!inUseCells.any { it.errorId == errorNotification.errorId }) {
                newItems.add(errorNotification)
            }
        }
        //create remaining items:
        repeat((newItems.size - idleCellPool.size).coerceAtLeast(0)) {
            // Tops up the pool so removeFirst below never runs dry: for example, 3 new
            // notifications with 1 idle card creates 2 cards.
            idleCellPool.add(ErrorItem())
        }

        val newErrorItems = newItems.map { errorNotification ->
            idleCellPool.removeFirst().also {
                inUseCells.add(it)
                // Inserting at index 0 stacks new cards above older ones, so among several new
                // ones the last in the list ends up topmost.
                errorListView.children.add(0, it)
                it.setError(errorNotification, onCloseErrorClicked)
            }
        }
        newErrorItems.forEach { addAnimation(it) }
        if (newErrorItems.isNotEmpty() || removedItems.isNotEmpty()) {
            onSizeUpdateRequest()
        }
    }

    private fun addAnimation(node: Node) {
        // One transition per card is cached and restarted, so a reused card slides in again from
        // 200 pixels to the right over 200 ms.
        val t = animMap.getOrPut(node) {
            TranslateTransition(Duration(200.0), node)
        }
        t.stop()
        t.fromX = 200.0
        t.toX = 0.0
        t.playFromStart()
    }

    private class ErrorItem : Transcript() {
        var errorId: Long = -1L

        init {
            setStateError()
            removeAvatarPadding()
        }

        fun setError(
            errorNotificationItem: ErrorNotificationItem,
            onErrorClose: ((Long) -> Unit)?,
        ) {
            errorId = errorNotificationItem.errorId

            setText(errorNotificationItem.errorMessage)
            setOptions(errorNotificationItem.errorNotificationOptions.map { option ->
                NortadorOption(option.optionText) {
                    option.onClick.invoke()
                }
            })
            setCloseButton {
                // errorId is read at click time, so a pooled card reports the id it is currently
                // bound to.
                onErrorClose?.invoke(errorId)
            }
        }
    }
}
