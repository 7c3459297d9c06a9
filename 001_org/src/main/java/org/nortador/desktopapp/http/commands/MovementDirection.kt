/*
 * Lists the four movement directions, each serialized under a lowercase name.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MovementDirection {
    @SerialName("up")
    UP,
    @SerialName("down")
    DOWN,
    @SerialName("left")
    LEFT,
    @SerialName("right")
    RIGHT,
}
