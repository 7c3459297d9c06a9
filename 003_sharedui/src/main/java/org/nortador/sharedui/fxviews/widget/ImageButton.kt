/*
 * Stack pane showing one centred image at the image's own size, with no mouse handling or state of
 * its own.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

class ImageButton(icon: Image) : StackPane() {
    private val iconView = ImageView(icon).apply {
        fitHeight = icon.height
        fitWidth = icon.width
        isPreserveRatio = true
        isCache = true
    }

    init {
        setAlignment(iconView, Pos.CENTER)
        children.add(iconView)
    }

}
