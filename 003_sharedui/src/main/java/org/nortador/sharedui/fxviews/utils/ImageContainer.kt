package org.nortador.sharedui.fxviews.utils

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

/**
 * Shows a single image centered in a pane of the given preferred size
 */
class ImageContainer(
    w: Double,
    h: Double,
    image: Image,
) : StackPane() {
    /**
     * Kept as a field so the image view stays tied to this pane; the pane sizes itself from w and
     * h, not from the image.
     */
    private val imageView = ImageView(image)

    init {
        this.prefWidth = w
        this.prefHeight = h
        this.alignment = Pos.CENTER
        children.addAll(imageView)
    }
}
