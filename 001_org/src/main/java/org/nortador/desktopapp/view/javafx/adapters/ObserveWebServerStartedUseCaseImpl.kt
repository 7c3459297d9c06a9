/*
 * Holds the web server status as a state flow that starts at NotStarted. Whoever learns of a
 * change calls onWebServerStatusChanged, and observers see the latest value.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

class ObserveWebServerStartedUseCaseImpl: ObserveWebServerStartedUseCase {
    private val _webServerStatus = MutableStateFlow<ObserveWebServerStartedUseCase.Status>(
        ObserveWebServerStartedUseCase.Status.NotStarted
    )

    override val webServerStatus: StateFlow<ObserveWebServerStartedUseCase.Status>
        get() = _webServerStatus.asStateFlow()

    override fun onWebServerStatusChanged(status: ObserveWebServerStartedUseCase.Status) =
        _webServerStatus.update { status }
}
