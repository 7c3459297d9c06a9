/*
 * Forwards every firmware-related avatar event to the view model and also records a diagnostic for
 * the two remote-control firmware update outcomes: true for success, false for failure.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal class FirmwareUpdateCollector(
    private val viewModel: AvatarViewModelImpl,
    private val statusDiagnosticEvents: StatusDiagnosticEvents
) : FlowCollector<SoloAvatarEvent> {
        override suspend fun emit(value: SoloAvatarEvent) {
            // The view model receives the event before any diagnostic is recorded, and this holds
            // for every event type, including those the when below ignores.
            viewModel.onAvatarEvent(value)
            when (value) {
                is SoloAvatarEvent.RCUFirmwareUpdateSuccess -> {
                    statusDiagnosticEvents.firmwareUpdatePerformed(true)
                }
                is SoloAvatarEvent.RCUFirmwareUpdateFailed -> {
                    statusDiagnosticEvents.firmwareUpdatePerformed(false)
                }
                else -> {}
            }
        }

}
