package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

/**
 * The value is stored as "not available" in error state but passed to the avatar as hasUsbAccess;
 * no diagnostic event is sent.
 */
private class UsbAccessCollector(private val viewModel: StatusViewModelImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(usbAccessNotAvailable = value) }
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.UsbAccessAvailabilityHasChanged(
                errorMessage = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
                hasUsbAccess = value
            )
        )
    }
}
