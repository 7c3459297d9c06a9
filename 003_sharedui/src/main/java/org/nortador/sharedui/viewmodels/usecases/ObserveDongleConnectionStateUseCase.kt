/*
 * A dongle connection flag held in a StateFlow whose value can be read synchronously.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveDongleConnectionStateUseCase {
    val isDongleConnected: StateFlow<Boolean>
}
