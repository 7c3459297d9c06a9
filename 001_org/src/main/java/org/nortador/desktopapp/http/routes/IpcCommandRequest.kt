/*
 * Wraps one IpcCommand under the JSON key "command"; an unrecognised command string fails
 * decoding.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IpcCommandRequest(@SerialName("command") val command: IpcCommand)
