/*
 * Shows or hides the dice view from each dice state.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.DiceState

internal class DiceStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<DiceState> {
    override suspend fun emit(value: DiceState) {
        val (visible, diceResults) = value
        if (visible) {
            // Only the first result is shown, and an empty result list throws here while the state
            // is visible.
            app.showDice(diceResults[0].result)
        } else {
            app.hideDice()
        }
    }
}
