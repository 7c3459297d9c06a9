/*
 * Reacts to values from an update flow: a true value shows the software-update-success avatar
 * event, then tells the update use case the user was notified, then records the update for status
 * diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal class AvatarUpdateNotifier(private val viewModel: AvatarViewModelImpl,
                                    private val applicationUpdatedUseCase: ApplicationUpdatedUseCase,
                                    private val statusDiagnosticEvents: StatusDiagnosticEvents) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, so nothing is shown or recorded for them.
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.SoftwareUpdateSuccess)
            applicationUpdatedUseCase.userNotifiedOfUpdate()
            statusDiagnosticEvents.updatePerformed()
        }
    }
}
