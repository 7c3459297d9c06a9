package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

/**
 * Observe the usb access.
 */
interface ObserveUsbAccessUseCase {
    val isUsbAccessAvailable: StateFlow<Boolean>

    /**
     * Called when usb access is unavailable.
     */
    fun onUsbAccessUnavailable()
}
