package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

/**
 * The availability flag goes to the error state and the avatar; no diagnostic event is sent.
 */
internal class UsbAccessCollector(private val viewModel: StatusViewModelImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(isUsbAccessAvailable = value) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.UsbAccessAvailabilityHasChanged(
                message = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
                isUsbAccessAvailable = value
            )
        )
    }
}
