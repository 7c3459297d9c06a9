/*
 * Exposes USB access availability as a state flow that starts true and can only move to false
 * through onUsbAccessUnavailable; nothing here sets it back to true.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase

class ObserveUsbAccessUseCaseImpl(): ObserveUsbAccessUseCase {
    private val _isUsbAccessAvailable = MutableStateFlow(true)
    override val isUsbAccessAvailable: StateFlow<Boolean>
        get() = _isUsbAccessAvailable.asStateFlow()
    override fun onUsbAccessUnavailable() {
        _isUsbAccessAvailable.update { false }
    }
}
