package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class DongleCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<Boolean> {
    /**
     * A true value means the dongle is connected, and the same flag goes to the avatar event and
     * diagnostics.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(isDongleConnected = value) }

        viewModel.emitAvatarEvent(
            SoloAvatarEvent.DongleConnectionStatusChanged(
                message = Strings.DONGLE_NOT_CONNECTED,
                isConnected = value,
            ),
        )
        viewModel.statusDiagnosticEvents.dongleAttached(value)
    }
}
