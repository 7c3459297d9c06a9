package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SpotlightOverlayStateImpl : SpotlightOverlayState {
    /**
     * Starts hidden; setting the value it already holds emits nothing, because StateFlow skips
     * equal values.
     */
    private val _visibility = MutableStateFlow(false)

    override var visibility: Boolean
        get() = _visibility.value
        set(value) {
            _visibility.value = value
        }

    override fun isVisible(): StateFlow<Boolean> = _visibility.asStateFlow()
}
