/*
 * Keeps the dice overlay state in a private mutable flow and exposes it read-only as a StateFlow.
 * Showing marks the overlay visible and stores the given results.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.utils.BaseViewModelImpl

class DiceViewModel(viewModelScope: CoroutineScope) : BaseViewModelImpl(viewModelScope) {

    private val _diceState: MutableStateFlow<DiceState> = MutableStateFlow(
        value = DiceState(visible = false, diceResults = emptyList())
    )
    val diceState: StateFlow<DiceState> = _diceState.asStateFlow()

    fun showDice(diceResults: List<DiceResult>) {
        _diceState.update { it.copy(visible = true, diceResults = diceResults) }
    }

    fun hideDice() {
        // Hiding also clears the results, so a hidden state never keeps old dice.
        _diceState.update { it.copy(visible = false, diceResults = emptyList()) }
    }
}
