/*
 * Exposes whether a browser is connected as an observable state flow.
 */
package org.nortador.desktopapp.http

import kotlinx.coroutines.flow.StateFlow

interface BrowserConnectionState {
    val connectionState: StateFlow<Boolean>
}
