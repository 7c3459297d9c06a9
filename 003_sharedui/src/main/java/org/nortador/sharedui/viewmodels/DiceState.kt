/*
 * Visibility flag and dice results; hidden unless set otherwise.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.dice.domain.DiceResult

data class DiceState(
    val visible: Boolean = false,
    val diceResults: List<DiceResult>,
)
