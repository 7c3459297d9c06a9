/*
 * Covers its area with an overlay that centres a dialog holding an icon, a title, a detail line
 * and two outline buttons. A click on the outer StackPane calls onOutsideClicked, while the inner
 * ClosePopup consumes clicks made on it. Only clicks outside the dialog therefore reach that
 * handler. Each button forwards to its matching constructor callback through onClick.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class FtueClosePopup(onNotShowAgainClicked: () -> Unit, onRemindMeLaterClicked: () -> Unit, onOutsideClicked: () -> Unit) : StackPane() {

    private val popup = ClosePopup(onNotShowAgainClicked, onRemindMeLaterClicked)

    init {
        styleClass.add("ftue-close-popup-pane")
        // Leaves 24 pixels on each side so the dialog never touches the overlay's left or right
        // edge.
        StackPane.setMargin(popup, Insets(0.0, 24.0, 0.0, 24.0))
        StackPane.setAlignment(popup, Pos.CENTER)
        this.setOnMouseClicked {
            onOutsideClicked()
        }

        children.add(popup)
    }

    private class ClosePopup(private val onNotShowAgainClicked: () -> Unit, private val onRemindMeLaterClicked: () -> Unit) : VBox() {
        init {
            styleClass.add("ftue-close-popup")

            // Setting both preferred and max height to 280 stops the StackPane from stretching the
            // dialog to full height.
            prefHeight = 280.0
            maxHeight = 280.0
            padding = Insets(24.0)

            // The image is decoded at 28×28 with smoothing and preserved ratio, matching the fit
            // size, so the view needs no further scaling.
            val ftueIcon = ImageView(Image(ImageResources.icExplore, 28.0, 28.0, true, true)).apply {
                fitHeight = 28.0
                fitWidth = 28.0
                isPreserveRatio = true
                isCache = true
            }

            // The VBox stretches the HBox to its width, so the icon stays at the left edge despite
            // the VBox's centre alignment.
            val hBox = HBox().apply { this.children.add(ftueIcon) }

            VBox.setMargin(hBox, Insets(0.0, 0.0, 8.0, 0.0))

            val label = Label().apply {
                styleClass.add("label-ftue-close-popup-title")
                // Lets the VBox widen the label to its full width, so the title lines up with the
                // left-aligned icon.
                maxWidth = Double.MAX_VALUE
                textAlignment = TextAlignment.LEFT
                text = Strings.FTUE_WERE_HERE
            }

            VBox.setMargin(label, Insets(0.0, 0.0, 4.0, 0.0))

            val detail = Label().apply {
                text = Strings.FTUE_FIND_US
                maxWidth = Double.MAX_VALUE
                textAlignment = TextAlignment.LEFT
                styleClass.add("label-ftue-close-popup-detail")
            }

            VBox.setMargin(detail, Insets(0.0, 0.0, 24.0, 0.0))

            // Remind-me-later comes first with a 10-pixel gap; the last button has no bottom
            // margin.
            val buttonRemindMeLater = RoundedOutlineFTUEButton(Strings.FTUE_REMIND_ME_LATER_BUTTON).apply {
                this.onClick(onRemindMeLaterClicked)
            }
            VBox.setMargin(buttonRemindMeLater, Insets(0.0, 0.0, 10.0, 0.0))

            val buttonNotShowAgain = RoundedOutlineFTUEButton(Strings.FTUE_DONT_SHOW_AGAIN_BUTTON).apply {
                this.onClick(onNotShowAgainClicked)
            }

            alignment = Pos.CENTER
            // Keeps clicks inside the popup from reaching the outer pane's outside-click handler
            this.setOnMouseClicked { disabledEvent ->
                disabledEvent.consume()
            }

            // The order here is the top-to-bottom order on screen.
            children.addAll(hBox, label, detail, buttonRemindMeLater, buttonNotShowAgain)
        }
    }
}
