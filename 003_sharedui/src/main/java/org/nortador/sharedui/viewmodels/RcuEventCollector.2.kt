/*
 * Tracks whether the remote's mic button is held, ignoring every other button.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent

internal class RcuEventCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<RCUEvent> {
    override suspend fun emit(value: RCUEvent) {
        if (value.button == RCUButton.MIC) {
            // Any mic event type other than ButtonPressed emits false.
            viewModel._isMicPressed.emit(value is RCUEvent.ButtonPressed)
        }
    }
}
