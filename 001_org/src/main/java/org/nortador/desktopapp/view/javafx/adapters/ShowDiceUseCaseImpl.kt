/*
 * Passes the given dice results unchanged to the dice view model for display. An empty list is
 * forwarded as well.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase

class ShowDiceUseCaseImpl(
    private val diceViewModel: DiceViewModel,
) : ShowDiceUseCase {
    override operator fun invoke(diceResults: List<DiceResult>) {
        diceViewModel.showDice(diceResults)
    }
}
