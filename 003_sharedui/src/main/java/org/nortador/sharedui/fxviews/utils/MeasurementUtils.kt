/*
 * Measure a pane's current laid-out size, counting a null or hidden pane as zero so it adds
 * nothing.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.scene.layout.Pane

fun Pane?.calculateWidth(): Double {
    return if (this != null && isVisible) {
        width
    } else {
        0.0
    }
}


fun Pane?.calculateHeight(padding: Double = 0.0): Double {
    return if (this != null && isVisible) {
        height + padding
    } else {
        0.0
    }
}
