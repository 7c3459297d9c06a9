/*
 * Reacts to each integer from the update flow: a positive value raises a software-update-available
 * avatar event and records an update-available diagnostic, while zero or a negative value is
 * ignored.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal class UpdateAvailableCollector(
    private val viewModel: AvatarViewModelImpl,
    private val statusDiagnosticEvents: StatusDiagnosticEvents
) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            // For example, 3 triggers both calls and 0 triggers neither; repeated positive values
            // repeat both calls.
            if (value > 0) {
                viewModel.onAvatarEvent(SoloAvatarEvent.SoftwareUpdateAvailable)
                statusDiagnosticEvents.updateAvailable()
            }
        }

}
