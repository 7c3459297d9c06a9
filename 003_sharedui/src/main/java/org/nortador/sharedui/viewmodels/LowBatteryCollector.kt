/*
 * Turns a low-battery flag into the error state and an avatar event; true means low, so both store
 * its inverse as battery-is-enough.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings

internal class LowBatteryCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._errorState.update { it.copy(isBatteryLevelEnough = !value) }

        // The message formats the current level read from the battery-level use case at emit time.
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.BatteryLowLevelHasChanged(
                message =
                    Strings.BATTERY_LOW_LEVEL_MESSAGE.format(
                        viewModel.observeRcuBatteryLevelUseCase.batteryLevel,
                    ),
                isBatteryLevelEnough = !value,
            ),
        )
    }
}
