/*
 * A button that takes a style class and text, and requests focus when hovered; subclasses pass
 * their own style.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.control.Button
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover

open class RoundedOutlineButton(cssStyle: String = "button-rounded-outline", buttonText: String = "") : Button() {
    init {
        styleClass.add(cssStyle)
        requestFocusOnHover()
        text = buttonText
    }
}
