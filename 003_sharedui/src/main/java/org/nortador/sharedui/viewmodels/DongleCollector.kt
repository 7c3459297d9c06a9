package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class DongleCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<Boolean> {
    /**
     * A true value means the dongle should be removed, and the same flag goes to the avatar event
     * and diagnostics.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(shouldRemoveDongle = value) }

        viewModel.emitAvatarEvent(
            SoloAvatarEvent.DongleConnectionStatusChanged(
                errorMessage = Strings.DONGLE_NOT_CONNECTED,
                hasError = value,
            ),
        )
        viewModel.statusDiagnosticEvents.dongleAttached(value)
    }
}
