/*
 * A read-only connection flag as a StateFlow; collectors get the latest value, then only changes.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveConnectionStateUseCase {
    val isConnected: StateFlow<Boolean>
}
