/*
 * Draws a 72×72 badge made of a filled circle of radius 24, an optional white 1-pixel ring of
 * radius 35.5 and a 24×24 icon, all centred on (36, 36). The init block adds ring, ball and icon
 * in that order, so the icon paints last and sits on top. Setting isRingVisible adds or removes
 * the ring node instead of hiding it.
 */
package org.nortador.sharedui.fxviews.classnotes

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.toColor

class ClassNotesBall : Pane() {
    private val ball = Circle(24.0, "#8A9FFF".toColor()).apply {
        layoutX = 72.0 / 2
        layoutY = 72.0 / 2
    }

    private val ring = Circle(35.5, Color.TRANSPARENT).apply {
        stroke = "#FFFFFF".toColor()
        strokeWidth = 1.0
        layoutX = 72.0 / 2
        layoutY = 72.0 / 2
    }

    private val icon = ImageView(Image(ImageResources.classNotesIcon)).apply {
        fitWidth = 24.0
        fitHeight = 24.0
        // (72 - 24) / 2 = 24, so the icon's centre lands on 36, the same point as both circles.
        layoutX = (72.0 - fitWidth) / 2
        layoutY = (72.0 - fitHeight) / 2
    }

    var isRingVisible: Boolean = true
        set(value) {
            // Skipping unchanged values keeps the ring from being added twice, which JavaFX
            // rejects as a duplicate child.
            if (field != value) {
                field = value
                onRingVisibilityChanged(value)
            }
        }

    init {
        this.background = Background.EMPTY
        this.children.addAll(ring, ball, icon)
        prefHeight = 72.0
        prefWidth = 72.0
    }

    private fun onRingVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            this.children.add(ring)
        } else {
            this.children.remove(ring)
        }
    }
}
