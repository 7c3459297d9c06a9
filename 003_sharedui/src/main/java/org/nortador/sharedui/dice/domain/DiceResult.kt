/*
 * Immutable pair of a die's side count and its rolled result.
 */
package org.nortador.sharedui.dice.domain

data class DiceResult(
    val sides: Int,
    val result: Int,
)
