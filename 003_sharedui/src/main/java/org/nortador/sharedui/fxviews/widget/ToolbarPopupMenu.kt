/*
 * Shows a fixed-width vertical popup of toolbar menu entries and reports clicks on enabled
 * entries, plus an Escape press, to an optional ToolbarListener. setMenuItems replaces the whole
 * content on each call, so callers pass the full list every time. As a SoloMeasurable, the popup
 * also reports a size computed from its visibility and item count rather than from layout.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class ToolbarPopupMenu: VBox(), SoloMeasurable {
    var listener: ToolbarListener? = null

    init {
        styleClass.add("toolbar-menu-popup")
        prefWidth = 204.0
        maxWidth = 204.0
        onEscapeClick {
            listener?.onToolbarPopupMenuEscapeClick()
        }
    }

    fun setMenuItems(items: List<ToolbarPopupMenuItem>) {
        children.clear()
        // Items are interleaved with separators, so n items yield n-1 separators, and an empty
        // list leaves the popup with no children.
        for ((index, item) in items.withIndex()) {
            children.add(ToolbarPopupItem(item.title, item.disabled).apply {
                // Disabled entries get no click handler, so they never reach
                // onToolbarMenuItemClicked.
                if (!item.disabled) {
                    onClick {
                        listener?.onToolbarMenuItemClicked(item)
                    }
                }
            })

            if (index < items.size - 1) {
                children.add(StackPane().apply {
                    prefHeight = 1.0
                    // The 16-pixel side insets make the 1-pixel white line stop short of both
                    // edges.
                    background = Background(BackgroundFill("#FFFFFF".toColor(), CornerRadii(0.0), Insets(0.0, 16.0, 0.0, 16.0)))
                })
            }
        }
    }

    override val calculatedWidth: Double
        get() {
        return if (isVisible) 220.0 else 0.0
    }

    override val calculatedHeight: Double
        get() {
        return if (isVisible) {
            // Each item counts with its separator line, plus the popup's padding
            children.filterIsInstance<ToolbarPopupItem>().size * 47.0 + 16.0 + 3 + 5
        } else {
            0.0
        }
    }

    /**
     * Height is pinned to 46 through min, pref and max, which is the 47 per item used in
     * calculatedHeight minus the 1-pixel separator.
     */
    private class ToolbarPopupItem(title: String, disabled: Boolean): StackPane() {
        private val label = Label().apply {
            styleClass.add(if (!disabled) "toolbar-menu-popup-item-label" else "toolbar-menu-popup-item-label-disabled")
        }

        init {
            styleClass.add(if (!disabled) "toolbar-menu-popup-item" else "toolbar-menu-popup-item-disabled")
            prefHeight = 46.0
            maxHeight = 46.0
            minHeight = 46.0
            label.text = title
            StackPane.setMargin(label, Insets(0.0, 0.0, 0.0, 16.0))
            children.add(label)

            // Only enabled entries take keyboard focus or grab focus on hover, so focus traversal
            // skips disabled ones.
            if (!disabled) {
                isFocusTraversable = true
                requestFocusOnHover()
            }

            alignment = Pos.CENTER_LEFT
        }
    }
}
