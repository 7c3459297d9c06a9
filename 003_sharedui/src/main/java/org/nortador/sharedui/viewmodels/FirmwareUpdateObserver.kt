/*
 * Connects the firmware-updated use case's event flow to a new FirmwareUpdateCollector, so each
 * event reaches both the view model and the diagnostics.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal class FirmwareUpdateObserver(
    private val firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    private val viewModel: AvatarViewModelImpl,
    private val statusDiagnosticEvents: StatusDiagnosticEvents
){
    /**
     * Returns only when the events flow completes or the calling coroutine is cancelled.
     */
    suspend fun observe() {
        firmwareUpdatedUseCase.events.collect(
            FirmwareUpdateCollector(viewModel, statusDiagnosticEvents)
        )
    }
}
