/*
 * Collects web-server status values and reports each one to the error state, then the avatar, then
 * the diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

internal class WebServerStatusCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<ObserveWebServerStartedUseCase.Status> {
    override suspend fun emit(value: ObserveWebServerStartedUseCase.Status) {
        // The status is converted once, so the error state and the avatar's message see the same
        // value.
        val status = value.toWebServerStatus()
        viewModel._errorState.update { it.copy(webServerStatus = status) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.WebServerStartedHasChanged(
                message = status.toUserMessage(),
                webServerStatus = status
            )
        )
        // Diagnostics receive the raw use-case status, not the converted one.
        viewModel.statusDiagnosticEvents.serverStatus(value)
    }
}
