package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.http.BrowserConnectionState

/**
 * Holds whether the browser extension's WebSocket is connected; BrowserWebSocketConnectionState
 * updates it on connect and disconnect.
 */
class BrowserWebSocketConnectionStateFlow : BrowserConnectionState {
    /**
     * Starts disconnected until the first update; repeated equal updates are not emitted again.
     */
    private val _connectionState = MutableStateFlow(false)
    /**
     * Read-only view, so only update() can change the value.
     */
    override val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()

    fun update(connected: Boolean) {
        _connectionState.value = connected
    }
}
