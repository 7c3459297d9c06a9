/*
 * Fixes the eight annotation pen colors, each holding a JavaFX Color parsed from a hex web string
 * when the enum initialises.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.scene.paint.Color

enum class AnnotationPenColor(val value: Color) {
    RED(Color.web("#D53D3D")),
    ORANGE(Color.web("#FF7D00")),
    YELLOW(Color.web("#FBCB52")),
    GREEN(Color.web("#7EB35B")),
    BLUE(Color.web("#5E85EB")),
    PURPLE(Color.web("#7968DF")),
    BLACK(Color.web("#0E1228")),
    WHITE(Color.web("#FFFFFF")),
}
