package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveConnectionStateCircuitBreakerUseCase {

    /**
     * A StateFlow, so the latest connection state is always readable.
     */
    val isConnected: StateFlow<Boolean>
    /**
     * Updates manager with new connection status
     */
    fun update(newValue: Boolean)
}
