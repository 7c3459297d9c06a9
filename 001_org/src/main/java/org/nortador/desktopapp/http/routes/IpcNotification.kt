/*
 * Lists notification kinds, serialized by kotlinx.serialization as the lowercase @SerialName
 * strings rather than the constant names.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpcNotification {
    @SerialName("hiding") HIDING,
    @SerialName("attention") ATTENTION,
    @SerialName("quitting") QUITTING,
    @SerialName("restarting") RESTARTING
}
