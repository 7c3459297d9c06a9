/*
 * A 28-pixel square button that stacks a white ring, a centered initial and a hidden caption.
 * Gaining focus shows the caption, lifts the ring and initial 8 pixels and turns both a yellow
 * tint. Losing focus undoes each change.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.text.TextAlignment

import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.res.toColor

class ToolbarProfileButton : StackPane() {
    private val circle = Circle(7.0, Color.TRANSPARENT).apply {
        stroke = "#FFFFFF".toColor()
        strokeWidth = 2.0
    }

    private val initialLabel = Label().apply {
        styleClass.add("toolbar-option-profile-initial-label")
    }
    private val label = Label(Strings.TOOLBAR_PROFILE_MENU_OPTION).apply {
        // A one-word caption gets the plain label style, and any caption containing a space gets
        // the wrapping style.
        if (text.split(" ").size == 1) styleClass.add("toolbar-label")
        else styleClass.add("toolbar-label-wrap")
        isVisible = false
    }

    init {
        prefWidth = 28.0
        prefHeight = 28.0
        label.textAlignment = TextAlignment.CENTER
        initialLabel.textAlignment = TextAlignment.CENTER

        setAlignment(initialLabel, Pos.CENTER)
        setAlignment(circle, Pos.CENTER)
        setAlignment(label, Pos.BOTTOM_CENTER)
        setMargin(label, Insets(0.0, 0.0, 6.0, 0.0))

        // The caption sits at the bottom, so lifting the ring and initial by 8 makes room for it.
        focusedProperty().addListener { _, _, newValue ->
            label.isVisible = newValue
            initialLabel.translateY = if (newValue) -8.0 else 0.0
            circle.translateY = if (newValue) -8.0 else 0.0
            initialLabel.textFill = if (newValue) "#EBE898".toColor() else "#FFFFFF".toColor()
            circle.stroke = if (newValue) "#EBE898".toColor() else "#FFFFFF".toColor()
        }
        requestFocusOnHover()

        initialLabel.text = ""
        // Add order sets stacking, so the caption is drawn last, above the ring and initial.
        children.addAll(circle, initialLabel, label)
    }

    fun setInitialText(initial: String) {
        initialLabel.text = initial
    }
}
