/*
 * Sends strings to the browser, flushes pending messages, and exposes a shared flow of strings.
 */
package org.nortador.desktopapp.http

import kotlinx.coroutines.flow.SharedFlow

interface BrowserSender {
    val dataFlow: SharedFlow<String>
    suspend fun sendToBrowser(content: String)
    suspend fun sendPendingMessages()
}
