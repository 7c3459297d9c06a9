/*
 * Exposes the browser connection state's StateFlow as the use case's extension-connected flag. The
 * property is read anew on each access rather than stored.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.StateFlow

import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase

class ObserveBrowserExtensionConnectivityUseCaseImpl(
    private val webSocketBrowserConnectionState: BrowserConnectionState
) : ObserveBrowserExtensionConnectionStateUseCase {

    override val isBrowserExtensionConnected: StateFlow<Boolean> get() = webSocketBrowserConnectionState.connectionState
}
