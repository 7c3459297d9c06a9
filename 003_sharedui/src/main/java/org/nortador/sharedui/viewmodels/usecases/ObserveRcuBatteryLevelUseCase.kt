/*
 * Exposes a plain Int battery level and a low-level flag that, unlike the level, can be observed.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveRcuBatteryLevelUseCase {
    val batteryLevel: Int
    val isLowLevel: StateFlow<Boolean>
}
