/*
 * Builds a dialog header: a row with the title on the left and a close icon on the right, above a
 * one-pixel grey divider. Clicking the icon runs onCloseClicked.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick

class DialogHeaderView(title: String = Strings.NORTADOR_ORIGIN , onCloseClicked: () -> Unit): VBox() {

    private val titleLabel: Label = Label(title).apply {     styleClass.add("popup-title") }
    /**
     * The image is loaded at 24x24 with its ratio kept and smooth scaling.
     */
    private val iconClose: ImageView = ImageView(Image(ImageResources.icCloseDialog, 24.0, 24.0,true, true)).apply{
        fitHeight = 24.0
        fitWidth = 24.0
        isPreserveRatio = true
        isCache = true
        // Clicks on transparent pixels inside the icon's bounds still count.
        isPickOnBounds = true
    }

   init  {
        val region1 = Region()
        val box = HBox().apply {
            this.children.addAll(titleLabel, region1, iconClose)
            this.prefHeight = 55.0
        }

        HBox.setMargin(titleLabel, Insets(0.0, 0.0, 0.0, 24.0))
        // This empty region takes all spare width, which pushes the close icon to the right edge.
        HBox.setHgrow(region1, Priority.ALWAYS)
        HBox.setMargin(iconClose, Insets(0.0, 24.0, 0.0, 0.0))

        box.alignment = Pos.CENTER_LEFT

        val pane = Pane().apply {
            this.prefHeight = 1.0
            // The fill's 24-pixel side insets line the divider up with the title and icon margins.
            this.background = Background(BackgroundFill("#DADFE2".toColor(), CornerRadii(0.0), Insets(0.0, 24.0, 0.0, 24.0)))
        }

        this.children.addAll(box, pane)
       iconClose.onClick {
           onCloseClicked()
       }
    }

}
