/*
 * Lays out a fixed-width popup as a vertical stack: a header with its close action, the wrapped
 * message, then one row with the positive button on the left and cancel on the right. Button
 * clicks call the lambdas passed in, and the header gets the close lambda directly.
 */
package org.nortador.sharedui.alertdialog

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.utils.onClick

class AlertDialogView(
    title: String,
    message: String,
    cancelText: String,
    positiveText: String,
    onCloseClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onPositiveClicked: () -> Unit,
) : VBox() {
    private val headerView = DialogHeaderView(title, onCloseClicked)
    /**
     * Wrapping lets long messages grow the popup's height instead of its width.
     */
    private val text: Label = Label(message).apply {
        styleClass += "popup-text"
        isWrapText = true
    }
    /**
     * The two buttons share height and styling hooks; only the style class and text differ.
     */
    private val positiveButton = Button().apply {
        styleClass += "button-dialog-purple"
        text = positiveText
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }
    private val cancelButton = Button().apply {
        styleClass += "button-dialog-white"
        text = cancelText
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }
    /**
     * 12.0 is the horizontal gap between the two button columns; the row gap is 0 because there is
     * a single row.
     */
    private val gridPane = GridPane(12.0, 0.0).apply {
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    init {
        // Width 336 fixes the popup size, so wrapped text and buttons fit inside it.
        this.width = 336.0
        this.prefWidth = 336.0
        this.styleClass += "popup-pane"
        // Hgrow ALWAYS together with maxWidth MAX_VALUE lets both buttons take up the row's spare
        // width, not just the width of their text.
        GridPane.setHgrow(positiveButton, Priority.ALWAYS)
        GridPane.setHgrow(cancelButton, Priority.ALWAYS)
        gridPane.add(positiveButton, 0, 0)
        gridPane.add(cancelButton, 1, 0)
        setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        // The text and button row share a 24 side inset; the header keeps full width with only a
        // small top offset.
        setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        setMargin(gridPane, Insets(8.0, 24.0, 24.0, 24.0))
        cancelButton.onClick { onCancelClicked() }
        positiveButton.onClick { onPositiveClicked() }
        // Children are added last, after margins and handlers are set, in top-to-bottom order.
        children.addAll(headerView, text, gridPane)
    }
}
