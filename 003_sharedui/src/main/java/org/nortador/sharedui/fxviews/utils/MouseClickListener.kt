/*
 * Turns the AWT mouse listener into two callbacks, chosen by the button that finished a click.
 * Press, release, enter and exit events are ignored.
 */
package org.nortador.sharedui.fxviews.utils

import java.awt.event.MouseEvent
import java.awt.event.MouseListener

class MouseClickListener(
    var onLeftClick: () -> Unit,
    var onRightClick: () -> Unit
) : MouseListener {
    override fun mouseClicked(e: MouseEvent) {
        when (e.button) {
            MouseEvent.BUTTON1 -> onLeftClick()
            // The middle and right buttons both count as right clicks. An event with no button
            // calls neither callback.
            MouseEvent.BUTTON2, MouseEvent.BUTTON3 -> onRightClick()
        }
    }

    override fun mousePressed(e: MouseEvent?) {}
    override fun mouseReleased(e: MouseEvent?) {}
    override fun mouseEntered(e: MouseEvent?) {}
    override fun mouseExited(e: MouseEvent?) {}
}
