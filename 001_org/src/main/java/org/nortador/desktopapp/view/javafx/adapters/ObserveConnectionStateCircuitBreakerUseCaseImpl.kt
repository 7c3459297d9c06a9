/*
 * Holds a connected flag, starting at true, which callers set through update and observers read as
 * a read-only StateFlow.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase

class ObserveConnectionStateCircuitBreakerUseCaseImpl : ObserveConnectionStateCircuitBreakerUseCase {

    private val _isConnected = MutableStateFlow(true)
    override val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    override fun update(newValue: Boolean) {
        // Replaces the value outright; StateFlow skips equal values, so repeated identical calls
        // notify observers only once.
        _isConnected.update { newValue }
    }
}
