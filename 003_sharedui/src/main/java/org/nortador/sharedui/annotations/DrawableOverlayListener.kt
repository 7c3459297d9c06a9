/*
 * Lets the overlay's owner react to close clicks and canceled showing.
 */
package org.nortador.sharedui.annotations

interface DrawableOverlayListener {
    fun onShowCanceled()
    fun onCloseClicked()
}
