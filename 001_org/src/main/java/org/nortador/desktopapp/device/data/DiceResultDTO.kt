/*
 * Serializable dice roll whose serial keys "sides" and "result" match its property names.
 */
package org.nortador.desktopapp.device.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DiceResultDTO(
    @SerialName("sides")
    val sides: Int,
    @SerialName("result")
    val result: Int
)
