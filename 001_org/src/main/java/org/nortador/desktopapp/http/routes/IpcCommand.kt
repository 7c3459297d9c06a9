/*
 * Defines the commands an IPC request may name; kotlinx.serialization reads and writes each by its
 * @SerialName string, not the constant name.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpcCommand {
    @SerialName("show_da") SHOW_DA,
    @SerialName("hide_da") HIDE_DA,
    @SerialName("quit_da") QUIT_DA,
    @SerialName("logout_da") LOGOUT_DA,
    @SerialName("open_about_da") OPEN_ABOUT_DA
}
