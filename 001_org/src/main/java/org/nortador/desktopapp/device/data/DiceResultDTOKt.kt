/*
 * Maps a dice roll DTO to the shared DiceResult, copying both fields unchanged.
 */
package org.nortador.desktopapp.device.data

import org.nortador.sharedui.dice.domain.DiceResult

internal fun DiceResultDTO.toDomain(): DiceResult =
    DiceResult(
        sides = sides,
        result = result
    )
