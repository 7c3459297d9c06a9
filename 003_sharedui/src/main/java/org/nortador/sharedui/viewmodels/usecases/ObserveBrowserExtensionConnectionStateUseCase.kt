/*
 * Exposes the browser extension connection flag as a StateFlow, so readers always get a current
 * value.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveBrowserExtensionConnectionStateUseCase {
    val isBrowserExtensionConnected: StateFlow<Boolean>
}
