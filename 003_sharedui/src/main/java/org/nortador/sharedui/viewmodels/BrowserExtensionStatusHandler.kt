/*
 * Reports browser-extension connection changes to the view model's error state, then its avatar
 * events, then its diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class BrowserExtensionStatusHandler(
    private val isFirst: Ref.BooleanRef,
    private val viewModel: StatusViewModelImpl,
) {
    suspend operator fun invoke(isBrowserExtensionConnected: Boolean) {
        // Only a false value while the flag is still true waits. If the first value is true, the
        // flag stays true, so a later false still waits 5500 ms once.
        if (!isBrowserExtensionConnected && isFirst.element) {
            isFirst.element = false
            // Wait once before reporting a missing extension for the first time.
            delay(5500)
        }
        viewModel._errorState.update { it.copy(isBrowserExtensionConnected = isBrowserExtensionConnected) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.BrowserExtensionConnectionChanged(
                message = Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE,
                isBrowserExtensionDetected = isBrowserExtensionConnected,
                getBrowserExtensionPageFunction = OpenGetBrowserExtensionPageFunction(viewModel.openGetBrowserExtensionPage)
            )
        )
        viewModel.statusDiagnosticEvents.browserConnected(isBrowserExtensionConnected)
    }
}
