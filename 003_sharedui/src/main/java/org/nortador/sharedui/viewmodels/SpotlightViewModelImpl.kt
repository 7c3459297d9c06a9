/*
 * Keeps spotlight visibility in a state flow and sends undo requests as one-off events, logging
 * open and close through spotlightEvents. Showing always logs OPEN. Every hide path goes through
 * internalHideSpotlight, which logs CLOSE only when the spotlight was visible and the caller asks
 * for logging, so a cancelled show or a repeated hide logs nothing.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents

class SpotlightViewModelImpl(
    private val spotlightEvents: SpotlightEvents,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope), SpotlightViewModel {

    private val _spotlightState = MutableStateFlow(SpotlightState(false))
    override val spotlightState: StateFlow<SpotlightState> = _spotlightState.asStateFlow()

    /**
     * Created with no replay and no extra buffer, so an Undo emitted while no one is collecting is
     * dropped.
     */
    private val _triggerEvent = MutableSharedFlow<SpotlightUIEvent>()
    override val triggerEvent: SharedFlow<SpotlightUIEvent> = _triggerEvent.asSharedFlow()

    override fun showSpotlight() {
        spotlightEvents.trackSpotlightVisibility(DrawableOverlayEvents.Visibility.OPEN)
        _spotlightState.update { it.copy(visible = true) }
    }

    override fun hideSpotlight() = internalHideSpotlight(forceTrack = true)

    override fun undoSpotlight() {
        viewModelScope.launch { _triggerEvent.emit(SpotlightUIEvent.Undo) }
    }

    override fun onShowCanceled() = internalHideSpotlight(forceTrack = false)
    override fun onCloseClicked() = internalHideSpotlight(forceTrack = true)

    private fun internalHideSpotlight(forceTrack: Boolean) {
        // Visibility is read before the update below clears it. For example, visible=true with
        // forceTrack=false (show cancelled) hides without logging, while a second hideSpotlight
        // finds visible=false and skips CLOSE.
        if (_spotlightState.value.visible && forceTrack)
            spotlightEvents.trackSpotlightVisibility(DrawableOverlayEvents.Visibility.CLOSE)
        _spotlightState.update { it.copy(visible = false) }
    }
}
