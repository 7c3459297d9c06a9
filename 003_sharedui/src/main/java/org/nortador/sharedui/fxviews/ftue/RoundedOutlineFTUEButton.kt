package org.nortador.sharedui.fxviews.ftue

/**
 * A rounded outline button with the FTUE style class and a 40-pixel preferred height.
 */
class RoundedOutlineFTUEButton(buttonText: String = "") : RoundedOutlineButton("button-rounded-outline-ftue", buttonText) {
    init {
        prefHeight = 40.0
    }
}
