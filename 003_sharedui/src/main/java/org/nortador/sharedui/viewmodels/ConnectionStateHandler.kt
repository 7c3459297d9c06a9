/*
 * Applies one connectivity flag to the status view model: after an optional first-time wait, it
 * stores the flag as the Wi-Fi state, posts an avatar event only while logged in, and passes the
 * same flag to cloud diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class ConnectionStateHandler(
    private val isFirst: Ref.BooleanRef,
    private val viewModel: StatusViewModelImpl,
) {
    suspend operator fun invoke(connectionState: Boolean) {
        // The first disconnected report is held back for a while before it is applied.
        if (!connectionState && isFirst.element) {
            // Cleared before the 5500 ms wait, so only the first false report waits; true reports
            // and later false ones run at once.
            isFirst.element = false
            delay(5500)
        }
        viewModel._errorState.update { it.copy(isWifiConnected = connectionState) }

        if (viewModel.observeLoginState.isLoggedIn()) {
            viewModel.emitAvatarEvent(
                SoloAvatarEvent.WifiConnectionStatusChanged(
                    message = Strings.WIFI_DISCONNECTION_ERROR,
                    isConnected = connectionState,
                    dismissAfter = 10000,
                ),
            )
        }
        viewModel.statusDiagnosticEvents.cloudConnected(connectionState)
    }
}
