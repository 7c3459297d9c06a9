/*
 * Contract for spotlight logic. It exposes visibility state and one-off UI events, and it receives
 * show, hide and undo requests along with overlay callbacks.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.annotations.DrawableOverlayListener
import org.nortador.sharedui.utils.BaseViewModel

interface SpotlightViewModel: BaseViewModel, DrawableOverlayListener {
    val spotlightState: StateFlow<SpotlightState>

    val triggerEvent: SharedFlow<SpotlightUIEvent>

    fun showSpotlight()

    fun hideSpotlight()

    fun undoSpotlight()
}
