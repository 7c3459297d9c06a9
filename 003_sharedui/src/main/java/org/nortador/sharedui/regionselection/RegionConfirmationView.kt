/*
 * Builds the region confirmation popup: a header with a close action, wrapped detail text, and one
 * row of equal-width proceed and cancel buttons. Each button runs only the callback passed in for
 * it.
 */
package org.nortador.sharedui.regionselection

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class RegionConfirmationView(
    onCloseClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onProceedClicked: () -> Unit,
) : VBox() {
    private val headerView = DialogHeaderView(onCloseClicked = onCloseClicked)
    private val text = Label(Strings.SELECT_REGION_CONFIRM_DETAIL).apply {
        styleClass.add("popup-text")
        isWrapText = true
    }
    private val proceedButton = Button().apply {
        styleClass.add("button-dialog-purple")
        text = Strings.PROCEED_CTA
        prefHeight = 42.0
        isFillWidth = true
        // An unbounded max width lets the grid stretch the button past its preferred size.
        maxWidth = Double.MAX_VALUE
    }
    private val cancelButton = Button().apply {
        styleClass.add("button-dialog-white")
        text = Strings.CANCEL_CTA
        prefHeight = 42.0
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }
    /**
     * There is only one row, so the 12 horizontal gap between the buttons is the spacing that
     * matters.
     */
    private val gridPane = GridPane().apply {
        hgap = 12.0
        vgap = 0.0
    }.apply {
        isFillWidth = true
        maxWidth = Double.MAX_VALUE
    }

    init {
        // Setting both the current and the preferred width to 336 makes the popup start at that
        // width.
        setWidth(336.0)
        prefWidth = 336.0
        styleClass.add("popup-pane")

        // Both buttons grow equally to share the row
        GridPane.setHgrow(proceedButton, Priority.ALWAYS)
        GridPane.setHgrow(cancelButton, Priority.ALWAYS)

        gridPane.add(proceedButton, 0, 0)
        gridPane.add(cancelButton, 1, 0)

        VBox.setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        VBox.setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        // Text and buttons share 24-pixel side margins, so the button row lines up with the text
        // edges.
        VBox.setMargin(gridPane, Insets(8.0, 24.0, 24.0, 24.0))

        cancelButton.onClick { onCancelClicked() }
        proceedButton.onClick { onProceedClicked() }

        children.addAll(headerView, text, gridPane)
    }
}
