/*
 * Contract whose invoke operator takes the list of DiceResult values to show.
 */
package org.nortador.sharedui.viewmodels.usecases

import org.nortador.sharedui.dice.domain.DiceResult

interface ShowDiceUseCase {
    operator fun invoke(diceResults: List<DiceResult>)
}
