/*
 * Renders one disambiguation choice as a clickable, focusable row with a wrapping 22 pt label.
 * updateItem supplies the text and the click action, and it can be called again to reuse the cell
 * for another item.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.text.Font
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.utils.onClick

class DisambiguationCell : HBox() {

    private val label = Label().apply {
        font = Font.font(22.0)
        styleClass.add("label")
    }

    /**
     * Null until updateItem runs, so a click before that does nothing.
     */
    private var onClickAction: (() -> Unit)? = null

    init {
        styleClass.add("disambiguation-pane-item")
        spacing = 20.0
        setMargin(label, Insets(0.0, 24.0, 0.0, 24.0))
        children.addAll(label)
        // An unbounded max width plus Priority.ALWAYS lets the label fill the row, so text wraps
        // at the row width rather than at the label's own preferred width.
        label.maxWidth = Double.MAX_VALUE
        label.isWrapText = true
        setHgrow(label, Priority.ALWAYS)
        alignment = Pos.CENTER_LEFT
        prefHeight = 90.0
        // Focusable by keyboard, and it also takes focus when hovered.
        isFocusTraversable = true
        requestFocusOnHover()
        this.onClick {
            onClickAction?.invoke()
        }
    }

    /**
     * Replaces both text and action, so a reused cell never runs the previous item's action.
     */
    fun updateItem(item: DisambiguationItem) {
        label.text = item.itemText
        onClickAction = item.onClick
    }
}
