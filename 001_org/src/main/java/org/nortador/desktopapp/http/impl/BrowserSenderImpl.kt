/*
 * Sends text to the browser through a shared flow when the connection state is true, and otherwise
 * keeps the latest unsent text and opens the browser application. sendPendingMessages later
 * re-sends that kept text.
 */
package org.nortador.desktopapp.http.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService

class BrowserSenderImpl(private val browserOpener: BrowserApplicationService,
                        private val browserConnectionState: BrowserConnectionState,
                        private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) : BrowserSender {
    /**
     * With no replay or buffer, emit waits for each current collector to take the value, and with
     * no collector the value is not kept.
     */
    private val _dataFlow = MutableSharedFlow<String>()
    override val dataFlow: SharedFlow<String> = _dataFlow

    // Last message that could not be sent while the browser was not connected
    private val lastOperation = MutableStateFlow<String?>(null)

    override suspend fun sendToBrowser(content: String) {
        if (browserConnectionState.connectionState.value) {
            _dataFlow.emit(content)
        } else {
            // Overwrites any earlier pending text, so only the newest survives.
            lastOperation.update { content }
            // Launched separately so the caller does not wait for the browser to open.
            scope.launch {
                browserOpener.openBrowserApplication()
            }
        }
    }

    override suspend fun sendPendingMessages() {
        val chunk = lastOperation.value
        if (chunk.isNullOrBlank()) return
        sendToBrowser(chunk)
        lastOperation.update { null }
    }
}
